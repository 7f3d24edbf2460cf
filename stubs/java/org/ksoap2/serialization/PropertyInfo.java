// Stand-in for ksoap2-android's PropertyInfo, because ksoap2 is not served by any registry here.
// A name and a value, which Global.callService adds to the request with addProperty.
package org.ksoap2.serialization;

public class PropertyInfo {

    private String name;
    private Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
