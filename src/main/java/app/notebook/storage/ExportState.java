/*
 * Holds one export's settings and files; only mode and name get defaults, 0 and empty.
 */
package app.notebook.storage;

import java.io.File;

public class ExportState {

	public int mode;
	public boolean overwrite;
	public String name;
	public File targetFile;
	public File sourceFile;
	public int notepadColor;
	public String notepadName;
	public boolean hasCover;
	public File coverFile;
	public File iconFile;

	public ExportState () {

		mode = 0;
		name = "";

	}

}
