/*
 * Checks a remote XML file for a newer app version and, if one is found, shows a dialog offering
 * the update; otherwise it deletes leftover APK files. checkVersion calls isUpdate, which parses
 * the update element and stores the version, URL, size and info in fields. The dialog, isHave and
 * the button handler read those fields later. The update button either opens an already complete
 * download in the installer or starts UpdateService with the URL and version. When autocheck is
 * true the status toasts are left out.
 */
package com.dalbetix.hushuo.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbetix.hushuo.R;
import com.dalbetix.hushuo.service.UpdateService;
import com.dalbetix.hushuo.util.Common;
import com.dalbetix.hushuo.util.Config;
import com.dalbetix.hushuo.util.XmlHelper;

import java.io.File;
import java.util.HashMap;

public class UpdateApp {
	Context mcontext;
	private String UPDATE_XML_URL = "";
	private String updateFileStr;
	/**
	 * This is the expected byte size from the XML; isHave compares the local file's length against
	 * it to tell a finished download from a partial one.
	 */
	private long appSize;
	private String URL = "";
	/**
	 * Set from the XML even when no update is found, and used in file names.
	 */
	private String vs = "";
	private String Info = "";
	private String appName = "";
	private int vercode;
	AlertDialog updateDialog;
	
	public UpdateApp(Context context, String updateURL, String name){
		this.mcontext = context;
		UPDATE_XML_URL = updateURL;
		appName = name;
	}

    /**
     * updateFileStr must be set before isUpdate and isHave run, because the file names are built
     * from it.
     */
    public void checkVersion(boolean autocheck){
    	updateFileStr = Config.GetUpdatePath() ;
    	if ( isUpdate(autocheck) )
    	{
    		updateDialog = new AlertDialog.Builder(mcontext).create();
        	// show() comes before setContentView because the dialog installs its own content when
        	// it is first shown, which would replace a layout set earlier.
        	updateDialog.show();
            Window window = updateDialog.getWindow();
            
        	
        	
            window.setContentView(R.layout.cust_dialog);
           
            LinearLayout layout_msg = (LinearLayout) window.findViewById(R.id.dialog_layout_msg);
            layout_msg.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = layout_msg.getLayoutParams();
            // Widens the message area to at least 450 pixels. MATCH_PARENT and WRAP_CONTENT are
            // negative values, so they are also replaced by 450.
            if (params.width < 450){
            	params.width=450;
            }
            layout_msg.setLayoutParams(params);
            TextView txt_tip = (TextView) window.findViewById(R.id.dialog_txt_msg_title);
            txt_tip.setText(mcontext.getString(R.string.updateapp_msg_have_new_version));
            
            TextView txt_msg = (TextView)window.findViewById(R.id.dialog_txt_msg);
            // Hides the text view when the XML gave an empty info string, so no blank gap is
            // shown.
            if ("".equals(Info)){
            	txt_msg.setVisibility(View.GONE);
            }else{
            	txt_msg.setVisibility(View.VISIBLE);
            }
            txt_msg.setText(Info);
            
            View layout_toolbar = window.findViewById(R.id.dialog_layout_toolbar);
            layout_toolbar.setVisibility(View.VISIBLE);
            
            Button submit = (Button)window.findViewById(R.id.dialog_btn_submit);
            submit.setText(R.string.updateapp_btn_update);
            submit.setOnClickListener(new View.OnClickListener()
            {	public void onClick(View v)
	        	{
            		// A complete earlier download is opened directly instead of being fetched
            		// again.
            		if (isHave()){
            			String fileName = updateFileStr+appName+"_"+vs+".apk";
            			Intent intent = new Intent();
            			intent.setAction("android.intent.action.VIEW");
            			intent.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive");
            			mcontext.startActivity(intent);
            		}else{
            			Intent updateIntent = new Intent(mcontext, UpdateService.class);
                		updateIntent.putExtra("DownURL", URL);
                		updateIntent.putExtra("vs", vs);  
                		mcontext.startService(updateIntent);
            			
            		}
            		updateDialog.dismiss();
	            }        	
	        });
            Button cancel = (Button)window.findViewById(R.id.dialog_btn_cancel);
            // Cancel is hidden, so the only button the dialog shows is the update button.
            cancel.setVisibility(View.GONE);
            cancel.setOnClickListener(new View.OnClickListener()
            {	public void onClick(View v)
	        	{
            		updateDialog.dismiss();
	            }        	
	        });
    	}
    	else
    	{
    		// When there is no update, every file ending in .apk in the update folder is removed,
    		// including a finished download of the current version.
    		deleteFiles();
    		if (!autocheck){
    			Toast.makeText(mcontext, R.string.updateapp_msg_need_not_update, Toast.LENGTH_LONG).show();
    		}
    	}
    }

    public boolean isUpdate(boolean autocheck) {
    	boolean result = false;
        // For a manual check with no network, only the toast is shown and the result stays false;
        // an automatic check tries the request anyway.
        if (!autocheck && !Common.CheckNetStatus(mcontext)) {
            Toast.makeText(mcontext, R.string.updateapp_msg_connect_error, Toast.LENGTH_LONG).show();
        }
        else {
        	if (!autocheck && Common.CheckNetStatus(mcontext)) {
        		Toast.makeText(mcontext, R.string.updateapp_msg_checkupate, Toast.LENGTH_LONG).show();
        	}
            // Any exception, for example a missing or non-numeric version or appSize, is swallowed
            // and leaves the result false.
            try {
            	XmlHelper xml = new XmlHelper();
            	if(xml.OpenRemoteXml(UPDATE_XML_URL)){
            		HashMap<String, String> hashMap = xml.ParseHashMap("update");
                    String version_ = hashMap.get("version");
                    String url_ = hashMap.get("url");
                    appSize = Long.parseLong(hashMap.get("appSize"));
                    vs = version_;
                    String info_ = hashMap.get("info");
                    vercode = Common.GetVerCode(mcontext);
                    // Example: an XML version of 12 against an installed version code of 11 gives
                    // true, while 11 or lower gives false. The comparison is between integers, so
                    // the XML value must be a version code.
                    if (!"".equals(version_) && Integer.parseInt(version_) > vercode) {
                    	URL = url_;
	                    Info = info_;
	                    result = true;
                    }
            	}
            } catch (Exception e) {
            }
        }
        return result;
    }

    public boolean isHave(){
    	boolean result = false;
    	File updateFile = new File(updateFileStr+appName+"_"+vs+".apk");
    	// The lengths must match exactly, so a shorter partial file is not reused.
    	if (updateFile.exists() && updateFile.length()==appSize){
    		result = true;
    	}
    	return result;
    }
    
    public void deleteFiles(){
    	File dir = new File(updateFileStr);
		File[] files = dir.listFiles();
		// listFiles returns null when the folder is missing or cannot be read, and then there is
		// nothing to delete.
		if (files == null) return;
		String Extension = ".apk";
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			String fileName = file.getPath();
			// The suffix is compared case-sensitively, so files ending in .APK are kept.
			if (file.isFile()
					&& fileName.substring(fileName.length() - Extension.length())
							.equals(Extension))
				file.delete();
		}
    }
    
}
