// Stand-in for the maker's Exchange mail (MAPI) backup manager: mail sets are not backed up here, so
// no instance exists and tasks receive null.
package com.ixdaria.afc.microsoft;

public class MAPIExMessageBackupManager {
}
