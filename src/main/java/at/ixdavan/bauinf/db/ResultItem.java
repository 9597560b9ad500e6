/*
 * Represents a search hit that pairs an id with its display text and a type string. toString
 * returns the text, so a combo box shows it, and compareTo orders items by that text.
 */
package at.ixdavan.bauinf.db;

/** class of container for search given in database
 *
 *
 */
public class ResultItem implements Comparable<Object> {
	private int id = 0;
	private String description = null; //descrption for list
	private String type = null;
	
	public ResultItem (int id, String description, String type) {
		this.id = id;
		this.description = description;
		this.type = type;
	}
	
	public Integer getId () {return this.id;}
	public String getDescription () {return this.description;}
	public String getType () {return this.type;}
	
	@Override
    public String toString() {
       return description;
    }
	
	   public int compareTo(Object o) {
	       String stringToCompare = ((ResultItem) o).description;
	       // The same reference gives 0 at once. Otherwise the result is the sign of
	       // String.compareTo, so "Bridge" against "Road" gives -1.
	       return (this.description == stringToCompare) ? 0 : Integer.signum(this.description.compareTo(stringToCompare));
	   }
}
