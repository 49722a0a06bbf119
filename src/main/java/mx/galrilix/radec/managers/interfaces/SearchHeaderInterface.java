/*
 * Callback contract for grid or list view toggles and for keyword searches.
 */
package mx.galrilix.radec.managers.interfaces;

public interface SearchHeaderInterface{
    public void clickGrid();
    public void clickList();
    public void clickSearch(String mKeyword);
}
