package com.solmeno.id2.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts must be shown from a thread with a Looper, normally the main thread.
 */
public class ToastTools {
	
	/*
	 * message context
	 * @param context Manager
	 * @param message Show message
	 */
	public static void short_Toast(Context context,String message){
		
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	
	public static void long_Toast(Context context,String message){
		
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	
}
