/*
 * Table model in which each row holds one LanguageData entry. Row 0 is a fixed top-level Model
 * created by the constructor; removeRow never deletes it and empty keeps it. Each entry carries
 * its own row index and a reference back to this model, so changes that add, replace or remove
 * rows set or renumber those indexes before firing the matching table event.
 */
package com.apple.speech.recognition.editor.ui;

import com.apple.speech.recognition.LanguageData;
import com.apple.speech.recognition.Model;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class LanguageModelTableModel extends AbstractTableModel {
    private static final String[] fNames = { "Key", "Value" };
    ArrayList fData = new ArrayList();

    public LanguageModelTableModel () {
        Model m = new Model("TopLM", this, 0);
        fData.add(m);
    }

    public int getColumnCount() {
        return fNames.length;
    }

    public Object getValueAt(int parm1, int parm2) {
        // Column 1 has no value of its own; column 0 returns the row's entry, and a bad row index
        // is printed and yields null.
        if (parm2==1) return null;

        try {
            return fData.get(parm1);
        } catch (Throwable t) {
            System.out.println("ERROR : parm1 = " + parm1 + "; parm2 = " + parm2);
            t.printStackTrace();
        }
        return null;
    }

    public int getRowCount() {
        return fData.size();
    }

    public String getColumnName(int column) {
        return fNames[column];
    }

    static Class modelClass;
    /**
     * Every column reports the Model class, which is looked up by name once and cached in the
     * static field.
     */
    public Class getColumnClass(int c) {
        return modelClass == null ? (modelClass = classForName("com.apple.speech.recognition.Model")) : modelClass;
    }

    public boolean isCellEditable(int row, int col) {
        return true;
    }

    public void setValueAt(Object aValue, int row, int column) {
        if (column==1) return;

        // A String only renames the existing entry; any other value replaces the entry and is
        // given this row index and this model.
        if (aValue instanceof String) {
            ((LanguageData)fData.get(row)).setKey((String)aValue);
        } else {
            LanguageData data = (LanguageData)aValue;
            data.setRow(row);
            data.setModel(this);
            fData.set(row, aValue);
        }
        fireTableCellUpdated(row, 0);
        fireTableCellUpdated(row, 1);
    }

    public void removeRow(int row) {
        // Row 0 and indexes past the end are ignored.
        if (row == 0 || row >= fData.size())
            return;

        LanguageData data = (LanguageData)getValueAt(row, 0);
        // size is the count left after removal. Each remaining entry drops its references to the
        // removed one and is renumbered, so removing row 2 of 4 leaves rows 0..2 with indexes
        // 0..2.
        int size = fData.size() - 1;

        fData.remove(data);
        for (int i=0; i < size; i++) {
            LanguageData aRow = (LanguageData)fData.get(i);
            aRow.purge(data);
            aRow.setRow(i);
        }
        fireTableRowsDeleted(row, row);
    }

    public void empty() {
        int size = fData.size();

        if (size == 1) {
            ((LanguageData)fData.get(0)).clean();
            return;
        }

        // Keeps only the first row and clears it; with 4 rows this drops rows 1..3 and fires that
        // range.
        fData = new ArrayList(fData.subList(0, 1));
        ((LanguageData)fData.get(0)).clean();
        fireTableRowsDeleted(1, size-1);
    }

    public void grow() {
        fData.add(new Model("", this, fData.size()));
        // Reports only the new last row. After growth from 1 to 2 rows, this
        // gives 1..1.
        fireTableRowsInserted(fData.size() - 1, fData.size() - 1 );
    }

    /**
     * Turns a missing class into an error so that getColumnClass need not declare a checked
     * exception.
     */
    static Class classForName(String className) {
        try {
            return  Class.forName(className) ;
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
