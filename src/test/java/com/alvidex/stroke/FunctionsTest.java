/*
 * Checks the recent-colour history that Functions keeps, read slot by slot starting at 1, and that
 * its XOR text helpers reverse each other.
 */
package com.alvidex.stroke;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FunctionsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Reads slots 1 through slots in order; a slot that holds no colour reads 0.
	 */
	private int[] history(int slots) {
		final int[] colors = new int[slots];
		for (int i = 0; i < slots; i++) colors[i] = Functions.getRecentColor(context, i + 1);
		return colors;
	}

	@Test
	public void freeHistoryKeepsTwoSlotsMostRecentFirst() {
		// On a fresh start both free slots hold 0xFFFF0000 and slot 3 reads 0. Each new colour
		// goes first, and a repeated colour moves to the front instead of appearing twice.
		assertArrayEquals(new int[] { 0xFFFF0000, 0xFFFF0000, 0 }, history(3));
		Functions.setRecentColor(context, 0xFF0000FF);
		Functions.setRecentColor(context, 0xFF00FF00);
		assertArrayEquals(new int[] { 0xFF00FF00, 0xFF0000FF, 0 }, history(3));
		Functions.setRecentColor(context, 0xFF0000FF);
		assertArrayEquals(new int[] { 0xFF0000FF, 0xFF00FF00, 0 }, history(3));
		Functions.setRecentColor(context, 0xFF0000FF);
		assertArrayEquals(new int[] { 0xFF0000FF, 0xFF00FF00, 0 }, history(3));
	}

	@Test
	public void unlockedHistoryKeepsNineSlotsMostRecentFirstWithNoColourTwice() {
		// With this flag, nine slots fill. After ten colours, colour 1 has dropped out and slot 10
		// reads 0; picking 5 again moves it to the front and closes its gap.
		Host.prefs().edit().putBoolean("mIsPremium", true).commit();
		for (int c = 1; c <= 10; c++) Functions.setRecentColor(context, c);
		assertArrayEquals(new int[] { 10, 9, 8, 7, 6, 5, 4, 3, 2, 0 }, history(10));
		Functions.setRecentColor(context, 5);
		assertArrayEquals(new int[] { 5, 10, 9, 8, 7, 6, 4, 3, 2 }, history(9));
		Functions.setRecentColor(context, 2);
		assertArrayEquals(new int[] { 2, 5, 10, 9, 8, 7, 6, 4, 3 }, history(9));
	}

	@Test
	public void xorEncryptThenDecryptWithTheSameKeyGivesTheTextBack() {
		final String text = "A line of my own, drawn in Stroke.";
		// Encrypting and then decrypting with the same key must return the original text, and the
		// sealed form must differ from it.
		final String sealed = Functions.xorEncrypt(text, "palette");
		assertNotEquals(text, sealed);
		assertEquals(text, Functions.xorDecrypt(sealed, "palette"));
	}
}
