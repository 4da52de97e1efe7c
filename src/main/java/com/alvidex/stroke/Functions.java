/*
 * Keeps a most-recent-first list of picked colors in the default shared preferences under
 * "Recent1" to "Recent9", plus a few boolean flags. It also reverses a Base64 plus XOR encoding to
 * rebuild a string from fixed literals. getRecentColor and setRecentColor test the same
 * "mHasAllColors" and "mIsPremium" flags: with either one set they use nine slots, and with
 * neither set only two. Changing a flag therefore changes how many slots are read and rewritten.
 * giveItToMe joins literal pieces and passes them to xorDecrypt, and xorEncrypt applies the same
 * XOR in the other direction.
 */
package com.alvidex.stroke;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

public class Functions {
	/**
	 * Reads the color stored in a 1-based slot. For free users only slots 1 and 2 are read, and
	 * any other number, including 3 to 9, leaves the result at 0. A null slot number throws when
	 * it is unboxed for the comparisons.
	 */
	public static int getRecentColor(Context context, Integer recent){
		int recentColor = 0;
		SharedPreferences recentColors = PreferenceManager.getDefaultSharedPreferences(context);
		Boolean freeUser = true;
		if (recentColors.getBoolean("mHasAllColors",false) || recentColors.getBoolean("mIsPremium",false)){
			freeUser = false;
		}
		if (freeUser){
			Log.d("doingColor","2");
			if (recent==1){
				// Free users see red for an empty slot, while unlocked users see black, so
				// the same stored state can read back differently after a flag changes.
				recentColor = recentColors.getInt("Recent1",Color.RED);
			}
			if (recent==2){
				recentColor = recentColors.getInt("Recent2",Color.RED);
			}
		}else{
			if (recent==1){
				recentColor = recentColors.getInt("Recent1",Color.BLACK);
			}
			if (recent==2){
				recentColor = recentColors.getInt("Recent2",Color.BLACK);
			}
			if (recent==3){
				recentColor = recentColors.getInt("Recent3",Color.BLACK);
			}
			if (recent==4){
				recentColor = recentColors.getInt("Recent4",Color.BLACK);
			}
			if (recent==5){
				recentColor = recentColors.getInt("Recent5",Color.BLACK);
			}
			if (recent==6){
				recentColor = recentColors.getInt("Recent6",Color.BLACK);
			}
			if (recent==7){
				recentColor = recentColors.getInt("Recent7",Color.BLACK);
			}
			if (recent==8){
				recentColor = recentColors.getInt("Recent8",Color.BLACK);
			}
			if (recent==9){
				recentColor = recentColors.getInt("Recent9",Color.BLACK);
			}	    
		}	
		return recentColor;
	}

	/**
	 * Records "color" as the most recent color and reorders the stored slots to match.
	 */
	public static void setRecentColor(Context context, Integer color){
		SharedPreferences recentColors = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor recentColorsEditor = recentColors.edit();
		// Must match the flag test in getRecentColor, or colors would be written to slots that are
		// never read back.
		Boolean freeUser = true;
		if (recentColors.getBoolean("mHasAllColors",false) || recentColors.getBoolean("mIsPremium",false)){
			freeUser = false;
		}
		if (freeUser){
			Log.d("doingColor","3");
			// Free users keep two slots. With stored [A, B], picking B gives [B, A] and picking C
			// gives [C, A], so B is dropped. Picking A rewrites the same values.
			Integer temp_recent1 = recentColors.getInt("Recent1",Color.BLACK);
			Integer temp_recent2 = recentColors.getInt("Recent2",0);
			if (color.equals(temp_recent1)){
				recentColorsEditor.putInt("Recent1",temp_recent1);
				recentColorsEditor.putInt("Recent2",temp_recent2);
				Log.d("doingColor","3.1");
			}else if(color.equals(temp_recent2)){
				recentColorsEditor.putInt("Recent1",color);
				recentColorsEditor.putInt("Recent2",temp_recent1);
				Log.d("doingColor","3.2");
			}else{
				Log.d("doingColor","3.3");
				recentColorsEditor.putInt("Recent1",color);
				recentColorsEditor.putInt("Recent2",temp_recent1);
			}
		}else{
			// Missing slots read as black, so a fresh install starts with nine equal defaults.
			// Picking that value matches slot 1 and leaves the list unchanged.
			Integer temp_recent1 = recentColors.getInt("Recent1",Color.BLACK);
			Integer temp_recent2 = recentColors.getInt("Recent2",Color.BLACK);
			Integer temp_recent3 = recentColors.getInt("Recent3",Color.BLACK);
			Integer temp_recent4 = recentColors.getInt("Recent4",Color.BLACK);
			Integer temp_recent5 = recentColors.getInt("Recent5",Color.BLACK);
			Integer temp_recent6 = recentColors.getInt("Recent6",Color.BLACK);
			Integer temp_recent7 = recentColors.getInt("Recent7",Color.BLACK);
			Integer temp_recent8 = recentColors.getInt("Recent8",Color.BLACK);
			Integer temp_recent9 = recentColors.getInt("Recent9",Color.BLACK);
			// Move-to-front: when the color matches slot k, it goes to slot 1, slots 1 to k-1 each
			// shift down one, and slots after k keep their values. For example, [A, B, C, D, ...]
			// with C picked becomes [C, A, B, D, ...]. The first matching slot wins when a color
			// appears more than once.
			if (color.equals(temp_recent1)){
				recentColorsEditor.putInt("Recent1",temp_recent1);
				recentColorsEditor.putInt("Recent2",temp_recent2);
				recentColorsEditor.putInt("Recent3",temp_recent3);
				recentColorsEditor.putInt("Recent4",temp_recent4);
				recentColorsEditor.putInt("Recent5",temp_recent5);
				recentColorsEditor.putInt("Recent6",temp_recent6);
				recentColorsEditor.putInt("Recent7",temp_recent7);
				recentColorsEditor.putInt("Recent8",temp_recent8);
				recentColorsEditor.putInt("Recent9",temp_recent9);
			}else if(color.equals(temp_recent2)){
				recentColorsEditor.putInt("Recent1",color);
				recentColorsEditor.putInt("Recent2",temp_recent1);
				recentColorsEditor.putInt("Recent3",temp_recent3);
				recentColorsEditor.putInt("Recent4",temp_recent4);
				recentColorsEditor.putInt("Recent5",temp_recent5);
				recentColorsEditor.putInt("Recent6",temp_recent6);
				recentColorsEditor.putInt("Recent7",temp_recent7);
				recentColorsEditor.putInt("Recent8",temp_recent8);
				recentColorsEditor.putInt("Recent9",temp_recent9);
			}else if(color.equals(temp_recent3)){
				recentColorsEditor.putInt("Recent1",color);
				recentColorsEditor.putInt("Recent2",temp_recent1);
				recentColorsEditor.putInt("Recent3",temp_recent2);
				recentColorsEditor.putInt("Recent4",temp_recent4);
				recentColorsEditor.putInt("Recent5",temp_recent5);
				recentColorsEditor.putInt("Recent6",temp_recent6);
				recentColorsEditor.putInt("Recent7",temp_recent7);
				recentColorsEditor.putInt("Recent8",temp_recent8);
				recentColorsEditor.putInt("Recent9",temp_recent9);
			}else if(color.equals(temp_recent4)){
				recentColorsEditor.putInt("Recent1",color);
				recentColorsEditor.putInt("Recent2",temp_recent1);
				recentColorsEditor.putInt("Recent3",temp_recent2);
				recentColorsEditor.putInt("Recent4",temp_recent3);
				recentColorsEditor.putInt("Recent5",temp_recent5);
				recentColorsEditor.putInt("Recent6",temp_recent6);
				recentColorsEditor.putInt("Recent7",temp_recent7);
				recentColorsEditor.putInt("Recent8",temp_recent8);
				recentColorsEditor.putInt("Recent9",temp_recent9);
			}else if(color.equals(temp_recent5)){
				recentColorsEditor.putInt("Recent1",color);
				recentColorsEditor.putInt("Recent2",temp_recent1);
				recentColorsEditor.putInt("Recent3",temp_recent2);
				recentColorsEditor.putInt("Recent4",temp_recent3);
				recentColorsEditor.putInt("Recent5",temp_recent4);
				recentColorsEditor.putInt("Recent6",temp_recent6);
				recentColorsEditor.putInt("Recent7",temp_recent7);
				recentColorsEditor.putInt("Recent8",temp_recent8);
				recentColorsEditor.putInt("Recent9",temp_recent9);
			}else if(color.equals(temp_recent6)){
				recentColorsEditor.putInt("Recent1",color);
				recentColorsEditor.putInt("Recent2",temp_recent1);
				recentColorsEditor.putInt("Recent3",temp_recent2);
				recentColorsEditor.putInt("Recent4",temp_recent3);
				recentColorsEditor.putInt("Recent5",temp_recent4);
				recentColorsEditor.putInt("Recent6",temp_recent5);
				recentColorsEditor.putInt("Recent7",temp_recent7);
				recentColorsEditor.putInt("Recent8",temp_recent8);
				recentColorsEditor.putInt("Recent9",temp_recent9);
			}else if(color.equals(temp_recent7)){
				recentColorsEditor.putInt("Recent1",color);
				recentColorsEditor.putInt("Recent2",temp_recent1);
				recentColorsEditor.putInt("Recent3",temp_recent2);
				recentColorsEditor.putInt("Recent4",temp_recent3);
				recentColorsEditor.putInt("Recent5",temp_recent4);
				recentColorsEditor.putInt("Recent6",temp_recent5);
				recentColorsEditor.putInt("Recent7",temp_recent6);
				recentColorsEditor.putInt("Recent8",temp_recent8);
				recentColorsEditor.putInt("Recent9",temp_recent9);
			}else if(color.equals(temp_recent8)){
				recentColorsEditor.putInt("Recent1",color);
				recentColorsEditor.putInt("Recent2",temp_recent1);
				recentColorsEditor.putInt("Recent3",temp_recent2);
				recentColorsEditor.putInt("Recent4",temp_recent3);
				recentColorsEditor.putInt("Recent5",temp_recent4);
				recentColorsEditor.putInt("Recent6",temp_recent5);
				recentColorsEditor.putInt("Recent7",temp_recent6);
				recentColorsEditor.putInt("Recent8",temp_recent7);
				recentColorsEditor.putInt("Recent9",temp_recent9);
			}else if(color.equals(temp_recent9)){
				recentColorsEditor.putInt("Recent1",color);
				recentColorsEditor.putInt("Recent2",temp_recent1);
				recentColorsEditor.putInt("Recent3",temp_recent2);
				recentColorsEditor.putInt("Recent4",temp_recent3);
				recentColorsEditor.putInt("Recent5",temp_recent4);
				recentColorsEditor.putInt("Recent6",temp_recent5);
				recentColorsEditor.putInt("Recent7",temp_recent6);
				recentColorsEditor.putInt("Recent8",temp_recent7);
				recentColorsEditor.putInt("Recent9",temp_recent8);
			}else{
				recentColorsEditor.putInt("Recent1",color);
				recentColorsEditor.putInt("Recent2",temp_recent1);
				recentColorsEditor.putInt("Recent3",temp_recent2);
				recentColorsEditor.putInt("Recent4",temp_recent3);
				recentColorsEditor.putInt("Recent5",temp_recent4);
				recentColorsEditor.putInt("Recent6",temp_recent5);
				recentColorsEditor.putInt("Recent7",temp_recent6);
				recentColorsEditor.putInt("Recent8",temp_recent7);
				recentColorsEditor.putInt("Recent9",temp_recent8);
			}
		}
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a later getRecentColor call sees the new order straight away.
		recentColorsEditor.apply();
	}

	public static Boolean getSquareOnFirst(Context context){
		SharedPreferences recentColors = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads true until a false value has been stored under "squareOnFirst".
		return recentColors.getBoolean("squareOnFirst", true);
	}

	/**
	 * Stores the "FullApp" flag, a key that getRecentColor and setRecentColor do not read when
	 * choosing the slot count.
	 */
	public static void setFullApp(Context context, Boolean fullApp){
		SharedPreferences recentColors = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor recentColorsEditor = recentColors.edit();
		recentColorsEditor.putBoolean("FullApp",fullApp);
		recentColorsEditor.apply();
	}

	public static Boolean getFullApp(Context context){
		SharedPreferences recentColors = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads false until the flag has been stored.
		return recentColors.getBoolean("FullApp", false);
	}

	/**
	 * Decodes one fixed Base64 literal with xorDecrypt, using a key built by joining the same
	 * three literals that giveItToMe uses.
	 */
	public static String giveItToMe2(){
		String bleep = xorDecrypt("JSwlLi8fIiUrCQwIDQoBIlUbVjciOiwoJjgqIik0VC0rPCopKgksOiQwLSQLFSAnEiQxVgUQAyc4MSIuJBgNEwwYN0w9DgAVIhgzOiVcJCs0HSkOOAAqXzc4NQkhBhA/NhgeMzQZUgQhIFovAx4LOA4/XD4nOBIzJQYhEgc5PCBYKy4MCCgEXhAgP1BfCBgiKBMQHFw5UxM8VwVSJwAcHTI4Hw8wCxdKOzFVCD86B0QlIz0yNFUnDF4eCkRUIjMFKh8oLixRVQUvNAw7LCI0KyovHlIoGkk6BjpQKTUOPyQvPSIbTQVIPis4ABgGKgcRPQYLJQQOC1gLLRFZCyQ6DQsfEAMzHjQzNREiIyI8AxhICiE3SCFRFj4TCwMxOwglEyUOLDQFAjw7DwMWEAcHFFYhIiQPKwVeJwNSW1s5HiBKCT0INAUyLTcsKAIILysEXSwLCCoiFAJfKQM6UhkZXA4GMCdTJF0gMg5RKA1RBQgAIlFbJkUGOzAbJzU8IV8FLRwgKiYoJCM=", "hell" + "fucking" + "yeah");
		return bleep;
	}
	
	/**
	 * With giveEm false, the method returns only the stored piece for "which", or null for any
	 * number not listed. A null giveEm, or a null which with giveEm false, throws when unboxed.
	 */
	public static String giveItToMe(Boolean giveEm, Integer which){
		// With giveEm set, all pieces are joined in order and decoded; otherwise the single piece for "which" is returned
		String tempo = null;
		String part1 = "JSwlLi8fIiUrCQwIDQoBIlUbVjciOiwoJjgqIik0VC0rPCopKgksOiQwLSQLFSAnEiQxVgU";
		String part11 = "QAyc4MSIuJBgNEwwYN0w9DgAVIhgzOiVcJCs0HSkOOAAqXzc4NQkhBhA/NhgeMzQZUgQhIFovAx4LOA4/XD4nOBIzJQYh";
		String part22 = "QPKwVeJwNSW1s5HiBKCT0INAUyLTcsKAIILysEXSwLCCoiFAJf";
		String part2 = "8oLixRVQUvNAw7LCI0KyovHlIoGkk6BjpQKTUOPyQvPSIbTQVIPis4ABgGKgcRPQYLJQQOC1gLLRFZCyQ6DQsfEAMzHjQ";
		String part3 = "KQM6UhkZXA4GMCdTJF0gMg5RKA1RBQg";
		String part21 = "zNREiIyI8AxhICiE3SCFRFj4TCwMxOwglEyUOLDQFAjw7DwMWEAcHFFYhIi";
		String part12 = "Egc5PCBYKy4MCCgEXhAgP1BfCBgiKBMQHFw5UxM8VwVSJwAcHTI4Hw8wCxdKOzFVCD86B0QlIz0yNFUnDF4eCkRUIjMFKh";
		String part4 = "AIlFbJkUGOzAbJzU8IV8FL";
		String part5 = "RwgKiYoJCM=";

		String password_p1 = "hell";
		String password_p2 = "fucking";
		String password_p3 = "yeah";

		if (giveEm){
			// Each recursive call returns one literal, and the join order comes from this list of
			// numbers, not from the variable names. For example, 12 yields part11 and 23 yields
			// part22. The value of which is ignored in this branch.
			tempo = giveItToMe(false,1) + giveItToMe(false,12) + giveItToMe(false,13) + giveItToMe(false,2) + giveItToMe(false,22) + giveItToMe(false,23) + giveItToMe(false,3) + giveItToMe(false,4) + giveItToMe(false,5);
			tempo = xorDecrypt(tempo,password_p1 + password_p2 + password_p3);	
		}else{
			if (which==1){
				tempo = part1;
			}
			if (which==23){
				tempo = part22;
			}
			if (which==12){
				tempo = part11;
			}
			if (which==2){
				tempo = part2;
			}
			if (which==22){
				tempo = part21;
			}
			if (which==3){
				tempo = part3;
			}
			if (which==4){
				tempo = part4;
			}
			if (which==13){
				tempo = part12;
			}
			if (which==5){
				tempo = part5;
			}
		}
		return tempo;
	}
	public static String xorEncrypt(String datumInput, String key){
		// getBytes uses the platform default charset, so the bytes produced for non-ASCII text
		// depend on the device.
		byte[] data = datumInput.getBytes();
		int data_len = data.length;
		byte[] key_bytes = key.getBytes();
		// The key index wraps modulo one less than the key length, so the key's last byte is never
		// used. A 15-byte key, for example, cycles over its first 14 bytes. A one-byte key makes
		// the divisor zero and throws an ArithmeticException.
		int key_len = key_bytes.length - 1;
		byte[] out = new byte[data_len];
		for (int i = 0; i < data_len; i++) {
			out[i] = (byte) (data[i] ^ key_bytes[i % key_len]);
		}
		// Base64.DEFAULT adds line breaks to long output, and Base64.decode in xorDecrypt accepts
		// them.
		return new String(Base64.encode(out, Base64.DEFAULT));
	}
	public static String xorDecrypt(String datum, String key){
		// Decodes first, then applies the same XOR as xorEncrypt. XOR with the same key byte
		// undoes itself, so passing xorEncrypt's output back with the same key restores the
		// original bytes.
		byte[] data = Base64.decode(datum, Base64.DEFAULT);
		int data_len = data.length;
		byte[] key_bytes = key.getBytes();
		int key_len = key_bytes.length - 1;
		byte[] out = new byte[data_len];
		for (int i = 0; i < data_len; i++) {
			out[i] = (byte) (data[i] ^ key_bytes[i % key_len]);
		}
		// Builds the string with the platform default charset, matching the getBytes call in
		// xorEncrypt.
		return new String(out);
	}
}
