/*
 * Keeps key/value settings in a local SQLite table and fills it from a SOAP web service.
 * callService posts a parameterless request for a named method and returns the response body, or
 * null. soapSettings walks the array in such a response and passes each pair to settingsAddUpdate.
 * settingsAddUpdate asks getByKey whether the key exists, then either updates that row's value or
 * inserts a new row. Both database methods open the shared helper's writable database and close it
 * before returning.
 */
package co.fendezo.pocketsurvey.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.fendezo.pocketsurvey.misc.Global;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class TblSettings {
	
		public enum TblSettingsCols{
			nId, strKey, strValue
		}
		
		public enum TblSettingsKeys{
			dbUpdateDate, MobileAppVersion, UserTrackingEnabled, UserTrackingFrequency, PushMessageFrequency
		}
		
		public static String strTableName = "tblSettings";
		
		public int nId;
		public String strKey;
		public String strValue;
		
		/**
		 * Column order here fixes the cursor indices used in getByKey: 0 is nId, 1 strKey, 2
		 * strValue. No key or unique constraint is declared, so the schema lets two rows share a
		 * strKey.
		 */
		public static String strCreateTable = "create table " + strTableName + " (" +
		TblSettingsCols.nId.toString() +  " INTEGER," +
		TblSettingsCols.strKey.toString() + " TEXT," +
		TblSettingsCols.strValue.toString() + " TEXT" +
		")";

		/**
		 * Asks the service for GetDBUpdateDate and returns the first property of the response body
		 * as text, or an empty string when callService returned null because the call failed.
		 */
		public String getSoapFormatUpdateDate()
		{
			SoapObject response = callService("GetDBUpdateDate");
			if (response != null)
			{
				return String.valueOf(response.getProperty(0));
			}
			return "";
		}
		
		/**
		 * Expects the response's first property to be an array of setting objects, each with nId,
		 * strKey and strValue children. nId must parse as an integer or parseInt throws, though
		 * only the key and value reach the database.
		 */
		public void soapSettings(SoapObject response )
		{
			SoapObject arrSettings = (SoapObject) response.getProperty(0);
			
			for (int t = 0; t < arrSettings.getPropertyCount(); t++) {
			
				SoapObject eachSetting= (SoapObject) arrSettings.getProperty(t);
				TblSettings setting = new TblSettings();
				
                setting.nId = Integer.parseInt(eachSetting.getProperty( "nId" ).toString());
                
                setting.strKey= eachSetting.getProperty("strKey").toString();
                setting.strValue= eachSetting.getProperty("strValue").toString();
                
          		settingsAddUpdate(setting.strKey, setting.strValue);
			}
		}
		
		/**
		 * The SOAP action is the service namespace with the method name appended, and the request
		 * carries no parameters. Any exception, from the network or from parsing, is printed and
		 * swallowed, so callers must treat a null result as failure.
		 */
		public SoapObject callService(String methodName)
		{
			SoapObject sResponse = null;
	        
	        String strWebService = methodName;
	       
	        String strWebMethodNameSpace = Global.getStrWebServiceNameSpace() + strWebService;
	       
			try {
	            SoapObject request= new SoapObject(Global.getStrWebServiceNameSpace(), strWebService);
	
	            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	            envelope.dotNet = true;
	            envelope.setOutputSoapObject(request);
	
	            HttpTransportSE androidHttpTransport = new HttpTransportSE(Global.getStrWebServiceURL());
	            androidHttpTransport.debug = true;
	          	androidHttpTransport.call(strWebMethodNameSpace, envelope);
	            sResponse = (SoapObject)envelope.bodyIn;
	                    
	        } catch( Exception e ){
	            e.printStackTrace();
	        }
	        return sResponse;
	    }
		
		/**
		 * Upsert by key: getByKey opens and closes its own connection first, then this method
		 * opens another. The update changes every row with this key. The insert puts only key and
		 * value, so nId is stored as NULL.
		 */
		public void settingsAddUpdate(String strKey, String strValue)
		{
			TblSettings settings = getByKey(strKey);
			
			if (settings != null)
			{
				SQLiteDatabase db = Global.Helper.getWritableDatabase();

		        db.execSQL("update " + TblSettings.strTableName + " set " + 
		        		TblSettingsCols.strValue.toString() + "=?" + 
		        		" where " + TblSettingsCols.strKey.toString() + "=?",
		        		new Object[] { strValue, String.valueOf(strKey) });
		        db.close();
			}
			else
			{
				// add new setting
				SQLiteDatabase db = Global.Helper.getWritableDatabase();
		        ContentValues cvNews = new ContentValues();
		      
		        // coloum values are key pair base 
		        // first argument is column name and other value that has to insert
		        cvNews.put(TblSettingsCols.strKey.toString(), strKey);
		        cvNews.put(TblSettingsCols.strValue.toString(), strValue);
		        db.insert(TblSettings.strTableName, null, cvNews);
		        db.close(); // Closing database connection
			}
		}
		
		/**
		 * Returns a new object filled from the first row whose strKey matches, or null when none
		 * does. Both paths close the cursor and the database before returning.
		 */
		public TblSettings getByKey(String strKey)
		{
			TblSettings setting = new TblSettings();
			
			SQLiteDatabase db = Global.Helper.getWritableDatabase();
			String strQuery = "select * from " + TblSettings.strTableName +
						" where " + TblSettingsCols.strKey.toString() + "=?";
			
	        // Cursor object helps to retrieve the entries from DB  
	        Cursor cursor = db.rawQuery(strQuery, new String[] { String.valueOf(strKey) });
	         
	        // take the first matching row
	        if(cursor != null && cursor.getCount() > 0)
	        {
		        cursor.moveToFirst();
		        
		        setting.nId = cursor.getInt(0);
		        setting.strKey = cursor.getString(1);
		        setting.strValue = cursor.getString(2);
		        
		        cursor.close();
		        db.close();
		        
		        return setting;
	        }
	        
	        cursor.close();
	        db.close();
			return null;
		}
}
