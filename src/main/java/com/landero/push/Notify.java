/*
 * Holds one reminder: its absolute time in epoch milliseconds, its title and its text.
 */
package com.landero.push;

public class Notify {
	public long time;
	public String title;
	public String content;
}
