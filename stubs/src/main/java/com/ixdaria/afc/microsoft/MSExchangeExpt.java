// Stand-in for the maker's MS Exchange backup failure: a plain exception, never thrown here.
package com.ixdaria.afc.microsoft;

import com.alrero.lotus.BackupExpt;

public class MSExchangeExpt extends BackupExpt {
}
