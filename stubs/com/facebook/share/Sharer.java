// Stand-in for Facebook's Sharer: only its result type is used.
package com.facebook.share;

public interface Sharer
{
	/**
	 * This result carries no post id, unlike the SDK's, which has getPostId.
	 */
	final class Result
	{
	}
}
