package at.fhj.ways4all.navcom.common.model;

/**
 * One entry of a talking touch list: a NavItem with the id of what it stands for (a tag, a
 * profile, a network) and the list page it is drawn on.
 */
public class ListItem extends NavItem {

    private long id = 0;
    private int page = 1;

    public ListItem(String name, String title) {
        super(name, title, POSITION.NONE);
    }

    public ListItem() {
        this(null, null);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
