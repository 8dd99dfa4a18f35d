// Stand-in for the maker's Exchange mail (MAPI) node names: the display path of a mail is its
// mailbox, the subject and the path.
package com.ixdaria.afc.microsoft;

public class MAPINodes {
	public static String getDisplayPath(String path, String subject, Object mailbox, Object nodeMap) {
		return mailbox + "/" + subject + " (" + path + ")";
	}
}
