/*
 * Holds the app's C2D_MESSAGE permission name as a string constant for this package.
 */
package com.twitter.sdk.android.tweetcomposer;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "uk.org.nationalnumuracy.stardashstudios.permission.C2D_MESSAGE";
	}
}
