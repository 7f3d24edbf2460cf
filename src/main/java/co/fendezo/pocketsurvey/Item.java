/*
 * Immutable title and value pair; ActivitySurveys stores a survey's title with its numeric id, as
 * text, as the value.
 */
package co.fendezo.pocketsurvey;

public class Item {

    // private variables
    private String Title = "";
    private String Value = "";

    public Item(String Title, String Value) {
        super();
        this.Title = Title;
        this.Value = Value;
    }

    public String getTitle() {
        return Title;
    }

    public String getValue() {
        return Value;
    }
}
