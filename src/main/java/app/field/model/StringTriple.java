/*
 * A class whose only constructor accepts three strings and keeps none of them.
 */
package app.field.model;

public class StringTriple {

    public StringTriple(String first, String second, String third) {}
}
