/*
 * Reads the device address book into PhoneContactsEntity objects holding each contact's name, one
 * phone number and, when a photo id is set, a decoded thumbnail bitmap. getPhoneContacts drives
 * the work: it runs one query over all contacts, then for each contact a second query for its
 * numbers and a call to openPhoto, whose stream getBitmapFromStream decodes. openDisplayPhoto
 * reads the larger display photo instead and is not called by the other methods here.
 */
package com.melmezo.travel.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.melmezo.travel.service.entity.PhoneContactsEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 
* @描述信息 :	获取通讯录联系人的信息
 */
public class ObtainPhoneContacts {
	
	   public static  List<PhoneContactsEntity> getPhoneContacts(Context context) {
		   StringBuffer sb = new StringBuffer();
		   ArrayList<PhoneContactsEntity> contacts = new ArrayList<PhoneContactsEntity>();
		   ContentResolver resolver = context.getContentResolver();
		// 获取手机联系人
		   Cursor phoneCursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
				   null, null, null, null);
		   while(phoneCursor.moveToNext()){
			   //保存联系人
			   PhoneContactsEntity user = new PhoneContactsEntity();
			   //得到联系人id
			   Long contactid = phoneCursor.getLong(phoneCursor.getColumnIndex("_id"));
			   String name = phoneCursor.getString(phoneCursor.getColumnIndex("display_name"));
			   user.setName(name);
			   //头像
			   String photoid = phoneCursor.getString(phoneCursor.getColumnIndex("photo_id"));
			   if(!TextUtils.isEmpty(photoid)){
				   InputStream inputStream = openPhoto(context,contactid);
				   user.setPhoto(getBitmapFromStream(inputStream));
			   }
			   //得到手机号码
			   String phone = "";
               // Numbers are looked up by contact_id. moveToLast keeps only the final row, so a
               // contact with several numbers gets just one, and a contact with none gets an empty
               // string.
               Cursor phones=context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,"contact_id = "+contactid,null,null);
               if (phones.moveToLast()) {
                   phone = phones.getString(
                           phones.getColumnIndex("data1"));
               }
               user.setNumber(phone);
               phones.close();
               
               sb.append(name+":"+phone + " photo" + photoid + "\n");
               contacts.add(user);
		   }
		   phoneCursor.close();
		   
		   return contacts;
	   }
	   //获取联系人头像
	   public static Bitmap getBitmapFromStream(InputStream imageStream){
	       return BitmapFactory.decodeStream(imageStream);
	   }
	//获取联系人头像  通过cursor得到InputStream
		@SuppressLint("InlinedApi")
		public static InputStream openPhoto(Context context, long contactID) {
			byte[] data = null;
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID);
			Uri photoUri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
			ContentResolver resolver = context.getContentResolver();
			Cursor ontactCursor = resolver.query(photoUri, new String[] { ContactsContract.Contacts.Photo.PHOTO }, null,
					null, null);
			if (ontactCursor == null)
		         return null;
			try {
				// Null comes back when the query gives no cursor, no row or a null blob. The
				// finally block closes the cursor even on the early return; the returned stream
				// wraps the byte array, so it stays readable after the cursor is closed.
				if (ontactCursor.moveToFirst()) {
					data = ontactCursor.getBlob(0);
					if (data != null) {
						return new ByteArrayInputStream(data);
					}
				}
			} finally {
				ontactCursor.close();
			}
			return null;
		}
	
	//获取联系人大图头像  通过AssetFileDescriptor得到InputStream
	@SuppressLint("InlinedApi")
	public static InputStream openDisplayPhoto(Context context,long contactID)
	    {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID);
        Uri displayPhotoUri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
        
        System.out.println(displayPhotoUri.getPath());
        try
        {
            ContentResolver cr = context.getContentResolver();
            // A contact without a display photo makes openAssetFileDescriptor throw
            // FileNotFoundException, which is an IOException, so null is returned. Closing the
            // returned stream also releases the descriptor.
            AssetFileDescriptor fd =cr.openAssetFileDescriptor(displayPhotoUri, "r");
            return  fd.createInputStream();
        } catch (IOException e)
        {
            return  null;
        }
	    }
}
