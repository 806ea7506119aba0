// Stand-in for the Dropbox Core SDK v2 SearchMode (com.dropbox.core.v2.files.SearchMode).
package com.dropbox.core.v2.files;

public enum SearchMode {
	FILENAME
}
