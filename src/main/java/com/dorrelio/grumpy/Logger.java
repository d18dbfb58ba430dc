/*
 * grumpy.Log calls d, v and w with a message, and both e forms, passing the caller's arguments
 * unchanged; it calls none of the others. The annotations mark tag and message as not null and the
 * throwable as nullable.
 */
package com.dorrelio.grumpy;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Destination of every line that goes through Log. MainActivity.MahjongLogger is the one that
 * Log.setLogger installs.
 */
public interface Logger
{
	void i( @NotNull String tag, @NotNull String msg );
	void i( @NotNull String tag, @NotNull String msg, @Nullable Throwable tr );
	void v( @NotNull String tag, @NotNull String msg );
	void v( @NotNull String tag, @NotNull String msg, @Nullable Throwable tr );
	void w( @NotNull String tag, @NotNull String msg );
	/**
	 * This w form and the two-argument wtf take a throwable where the others take a message.
	 */
	void w( @NotNull String tag, @Nullable Throwable tr );
	void w( @NotNull String tag, @NotNull String msg, @Nullable Throwable tr );
	void d( @NotNull String tag, @NotNull String msg );
	void d( @NotNull String tag, @NotNull String msg, @Nullable Throwable tr );
	void e( @NotNull String tag, @NotNull String msg );
	void e( @NotNull String tag, @NotNull String msg, @Nullable Throwable tr );
	void wtf( @NotNull String tag, @NotNull String msg );
	void wtf( @NotNull String tag, @Nullable Throwable tr );
	void wtf( @NotNull String tag, @NotNull String msg, @Nullable Throwable tr );
}
