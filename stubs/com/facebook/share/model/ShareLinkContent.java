// Stand-in for Facebook's link share content.
package com.facebook.share.model;

import android.net.Uri;

/**
 * Keeps the content URL but offers no getter for it, unlike Facebook's share content, which
 * returns it from getContentUrl.
 */
public final class ShareLinkContent
{
	private final Uri m_contentUrl ;

	private ShareLinkContent( Uri contentUrl )
	{
		m_contentUrl = contentUrl ;
	}

	public static final class Builder
	{
		private Uri m_contentUrl ;

		public Builder setContentUrl( Uri contentUrl )
		{
			m_contentUrl = contentUrl ;
			return this ;
		}

		public ShareLinkContent build()
		{
			return new ShareLinkContent( m_contentUrl ) ;
		}
	}
}
