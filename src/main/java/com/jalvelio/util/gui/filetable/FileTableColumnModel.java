package com.jalvelio.util.gui.filetable;

import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.gui.GuiUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/** The columns of a file table: check, name, size, date and (when the user shows it) file type. */
public class FileTableColumnModel extends DefaultTableColumnModel implements FileTableColumnModelI {

	private static final long serialVersionUID = 1L;

	protected final MessageBundle messages = AppLocale.getCurrent().getMainRes();

	private final Map<Integer, Class<?>> columnClasses = new HashMap<Integer, Class<?>>();
	private final int checkIndex;
	private final int nameIndex;
	private final int sizeIndex;
	private final int dateIndex;
	private final int typeIndex;
	private TableColumn checkColumn;
	private TableColumn namesColumn;
	private TableColumn sizeColumn;
	private TableColumn dateColumn;
	private TableColumn filetypeColumn;

	/** The model indexes of the columns; a negative type index leaves the type column out. */
	public FileTableColumnModel(int checkIndex, int nameIndex, int sizeIndex, int dateIndex, int typeIndex) {
		this.checkIndex = checkIndex;
		this.nameIndex = nameIndex;
		this.sizeIndex = sizeIndex;
		this.dateIndex = dateIndex;
		this.typeIndex = typeIndex;
		addColumns();
	}

	/** The type column's index, or -1 when the user does not show the type column. */
	public static int getFileTypeColIndex(int index) {
		return Shortcuts.$UB(UserSetting.VIEW_FILESELECT_TYPECOLUMN, true) ? index : -1;
	}

	/** Adds the columns; subclasses add theirs after calling this. */
	protected void addColumns() {
		checkColumn = addColumn(checkIndex, "", Icon.class);
		namesColumn = addColumn(nameIndex, GuiUtils.textOf("Name"), String.class);
		sizeColumn = addColumn(sizeIndex, GuiUtils.textOf("Size"), Long.class);
		dateColumn = addColumn(dateIndex, GuiUtils.textOf("Modified"), Date.class);
		if (typeIndex >= 0) {
			filetypeColumn = addColumn(typeIndex, GuiUtils.textOf("Type"), String.class);
		}
	}

	/** Adds a column showing the model's column of the index. */
	public TableColumn addColumn(int modelIndex, String header, Class<?> type) {
		TableColumn column = new TableColumn(modelIndex);
		column.setHeaderValue(header);
		columnClasses.put(modelIndex, type);
		addColumn(column);
		return column;
	}

	/** The type of the values of the model's column of the index. */
	public Class<?> getColumnClass(int modelIndex) {
		Class<?> type = columnClasses.get(modelIndex);
		return type != null ? type : Object.class;
	}

	/** The header of the model's column of the index. */
	public String getColumnName(int modelIndex) {
		for (int i = 0; i < getColumnCount(); i++) {
			if (getColumn(i).getModelIndex() == modelIndex) {
				return String.valueOf(getColumn(i).getHeaderValue());
			}
		}
		return "";
	}

	@Override
	public TableColumn getCheckColumn() {
		return checkColumn;
	}

	@Override
	public TableColumn getNamesColumn() {
		return namesColumn;
	}

	@Override
	public TableColumn getSizeColumn() {
		return sizeColumn;
	}

	@Override
	public TableColumn getDateColumn() {
		return dateColumn;
	}

	@Override
	public TableColumn getFiletypeColumn() {
		return filetypeColumn;
	}
}
