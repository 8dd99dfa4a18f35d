// Stand-in for the maker's MS virtual machine backup failure: a plain exception, never thrown here.
package com.ixdaria.afc.microsoft;

import com.alrero.lotus.BackupExpt;

public class MSVMExpt extends BackupExpt {
}
