/*
 * Holds a static table from Android permission names to function descriptions, plus helpers that
 * read a permission's system label and description from the PackageManager.
 * formatAppPermissionsInfo turns a permission list into a numbered text list of labels. READ_SMS
 * shares RECEIVE_SMS's entry and WRITE_EXTERNAL_STORAGE shares READ_EXTERNAL_STORAGE's; formatting
 * drops one permission of each pair when both are present.
 */
package elmero.uiframe.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppPermissionsFunctionDescript {
	private final static Map<String,String> gPermissionsDescript = new HashMap<String, String>();
	static {
		gPermissionsDescript.put(Manifest.permission.WRITE_SETTINGS, "");
		
		gPermissionsDescript.put(Manifest.permission.SEND_SMS, "");
		gPermissionsDescript.put(Manifest.permission.READ_PHONE_STATE, "");
		gPermissionsDescript.put(Manifest.permission.RECEIVE_SMS, "");
		// Copies the entry so both SMS permissions always map to the same description.
		gPermissionsDescript.put(Manifest.permission.READ_SMS, gPermissionsDescript.get(Manifest.permission.RECEIVE_SMS));
		gPermissionsDescript.put(ManifestCompat.permission.READ_EXTERNAL_STORAGE, "");
		gPermissionsDescript.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, gPermissionsDescript.get(ManifestCompat.permission.READ_EXTERNAL_STORAGE));
		gPermissionsDescript.put(Manifest.permission.READ_CONTACTS, "");
		
		gPermissionsDescript.put(Manifest.permission.CAMERA, "");
		
	}
	
	public static String getPermissionLabel(Context ctx, String permname){
		PackageManager pm = ctx.getPackageManager();
		String permlabel = permname;
		try {
			// An unknown permission keeps the raw name as its label.
			PermissionInfo tmpPermInfo = pm.getPermissionInfo(permname, 0);
			permlabel = (String) tmpPermInfo.loadLabel(pm).toString();
		} catch (PackageManager.NameNotFoundException e) {
		}
		return permlabel;
	}
	
	public static String getPermissionDescription(Context ctx, String permname){
		PackageManager pm = ctx.getPackageManager();
		String permdesp = "";
		try {
			// An unknown permission, or one without a description, yields an empty string.
			PermissionInfo tmpPermInfo = pm.getPermissionInfo(permname, 0);
			CharSequence desc = tmpPermInfo.loadDescription(pm);
			if(desc != null)
				permdesp = desc.toString();
		} catch (PackageManager.NameNotFoundException e) {
		}
		return permdesp;
	}
	
	public static String getPermissionFunctionDescript(String permname){
		// Returns null for any permission not in the table.
		return gPermissionsDescript.get(permname);
	}
	
	public static String formatAppPermissionsInfo(Context context, String[] required_perms){
		
		// Copied into an ArrayList because the fixed-size list from Arrays.asList does not support
		// remove; required_perms must not be null.
		List<String> perms = new ArrayList<String>(Arrays.asList(required_perms));
		
		if(perms.contains(Manifest.permission.READ_SMS) && perms.contains(Manifest.permission.RECEIVE_SMS)){
			perms.remove(Manifest.permission.READ_SMS);
		}
		
		// When both storage permissions are requested, only the write permission stays in the
		// list.
		if(perms.contains("android.permission.READ_EXTERNAL_STORAGE") && perms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			perms.remove(ManifestCompat.permission.READ_EXTERNAL_STORAGE);
		}
		
		int index = 0;
		StringBuffer sb = new StringBuffer();
		for(String s: perms){
			++index;
			String tmpstr = getPermissionLabel(context, s);
			// Two or more permissions give numbered lines such as "1. Label\n2. Label\n"; a single
			// one gives its bare label with no newline, and an empty list gives "".
			if(perms.size() > 1){
				sb.append(String.format("%d. %s\n", index, tmpstr));
			}else{
				sb.append(String.format("%s", tmpstr));
			}
		}
		return sb.toString();
	}
}
