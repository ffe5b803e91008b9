package yo.host.ui.location.organizer.view;

/**
 * A row of the location list.
 */
public class ListItem {
    /**
     * A home row is never swiped, even with canDelete set.
     */
    public boolean isHome;
    public boolean isInProgress;
    public boolean canDelete;
}
