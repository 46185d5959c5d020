/*
 * Holds one row of the photos table, one field per column.
 */
package app.notebook.storage;

public class PhotoRecord {

	public int id;
	public int notepadId;
	public int orderId;
	public Long photoDate;
	public String photoPath;
	public String drawPath;
	public String textAbove;

}
