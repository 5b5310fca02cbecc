/*
 * Read-only Swing table with single-row selection that shows the emulator's static driver rows
 * under its headers, with columns resized to fill the width.
 */
package potato.system;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public final class DriverTable extends JTable {

  public DriverTable() {
    super(PotatoEmulator.driverTable, PotatoEmulator.driverTableHeaders);
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    doLayout();
  }

  @Override
  public final boolean isCellEditable(int row, int column) {
    return false;
  }
}
