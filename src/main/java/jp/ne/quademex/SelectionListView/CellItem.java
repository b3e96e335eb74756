/*
 * Declares an empty class with no fields, constructors or methods beyond Object's.
 */
package jp.ne.quademex.SelectionListView;

public class CellItem {
}
