/*
 * Returns the last five characters of mac plus "-"; null or at most five characters give an empty
 * string.
 */
package pl.solrora.yoodafeedback.utils;

public class Id2Utils {
	
	// 取MAC地址的后五位并加上 "-"
	public static String subStringHubMac(String mac){
		if(mac != null && mac.length() > 5){
			return mac.substring(mac.length()-5, mac.length())+"-";
		}
		
		return "";
	}

}
