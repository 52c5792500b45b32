/*
 * Compile-time switches marking this build as the free, ad-supported edition.
 */
package com.hg.panzerpanic.game;

public class Config
{
	public static final boolean FREE_VERSION = true;
	public static final boolean ADMOB = true;
}
