/*
 * Builds a SQL SELECT statement from tables, columns, conditions, groups and orderings, and
 * renders it as text through toString. Each add method drops an entry whose rendered text matches
 * one already held, except addOrder, which keeps every entry; adding a column bound to a table
 * also registers that table. At render time each child gets an indent one level deeper than this
 * statement, left outer join conditions are written into the FROM list ahead of the other tables,
 * and every other condition goes into WHERE joined by AND. Because it extends Column, a Select can
 * sit in another Select's column or table list as a subquery, with its column name serving as its
 * alias.
 */
package com.lanvadex.breeze.reporting.dw.sqlengine;

import com.lanvadex.breeze.reporting.dw.sqlengine.formatting.Formatable;
import com.lanvadex.breeze.reporting.dw.sqlengine.formatting.Indentation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Select extends Column {
    private static final Logger logger = LogManager.getLogger(Select.class);
    public static final int indentSize = 4;

    /**
     * When not null this is also the first entry of tables, so it renders first in FROM unless an
     * outer join covers it.
     */
    private Table baseTable;
    /**
     * Raw list holding Table objects and any other Formatable passed to addTable, such as a Select
     * marked as a table; toString casts each entry to Formatable.
     */
    private List tables;
    private List<Column> columns;
    private List<Condition> conditions;
    private List<Order> order;
    private List<Group> group;
    /**
     * innerSelect wraps the output in parentheses; treatAsTable drops the AS before the alias and
     * makes an enclosing Select skip this one in its column list.
     */
    private boolean innerSelect = false;
    private boolean treatAsTable = false;
    private boolean isDistinct = false;

    public Select() {
        // With no base table, FROM holds only tables added later or pulled in by columns and outer
        // joins.
        this(null);
    }

    public Select(Table baseTable) {
        // Starts at depth 0, so the clauses render at the outermost level.
        this(baseTable, new Indentation(0));
    }

    public Select(Table baseTable, Indentation indent) {
        this.baseTable = baseTable;
        tables = new ArrayList();
        // The base table goes straight into the still empty list, so no duplicate check is needed.
        if (this.baseTable != null) {
            tables.add(this.baseTable);
        }
        columns = new ArrayList<>();
        conditions = new ArrayList<>();
        order = new ArrayList<>();
        group = new ArrayList<>();
        this.setIndent(indent);
    }

    public Table getBaseTable() {
        return baseTable;
    }

    /**
     * Duplicates are judged by rendered text, so the same name with a different alias counts as a
     * distinct table. Stored entries of any Formatable type are compared the same way.
     */
    public void addTable(Formatable table) {
        // dont allow duplicate tables
        Object nextTree;
        for (Iterator tableIter = tables.iterator(); tableIter.hasNext(); ) {
            nextTree = tableIter.next();
            // Table.toString puts the indent text first, so two tables with the same name and
            // alias but different indents are not treated as duplicates here.
            if (nextTree.toString().equals(table.toString())) {
                return;
            }
        }
        tables.add(table);
    }

    /**
     * Uses the same text comparison as addTable, so a table with the same name under another
     * alias, or with another indent, reports false.
     */
    public boolean hasTable(Table table) {
        for (Iterator tableIter = tables.iterator(); tableIter.hasNext(); ) {
            Object nextTree = tableIter.next();
            if (nextTree.toString().equals(table.toString())) {
                return true;
            }
        }
        return false;
    }

    public void addColumn(Column column) {
        // A column bound to a table pulls that table into FROM, even when the column itself turns
        // out to be a duplicate and is not added.
        if (column instanceof TableColumn && ((TableColumn) column).getTable() != null) {
            this.addTable(((TableColumn) column).getTable());
        }

        // dont allow duplicate columns
        Column nextColumn;
        for (Iterator<Column> columnIter = columns.iterator(); columnIter.hasNext(); ) {
            nextColumn = columnIter.next();
            // The text includes the alias and any function wrapping, so t.a and t.a AS x are both
            // kept.
            if (nextColumn.toString().equals(column.toString())) {
                return;
            }
        }
        columns.add(column);
    }

    public void addColumn(Table table, String columname) {
        // The column gets no alias, so its text is only the prefix and name.
        addColumn(table.getTableColumn(columname));
    }

    public void addColumn(Table table, String columname, String columnAlias) {
        addColumn(table.getTableColumn(columname, columnAlias));
    }

    public void addCondition(Condition condition) {
        // dont allow duplicate conditions
        Condition nextCondition;
        for (Iterator<Condition> conditionIter = conditions.iterator(); conditionIter.hasNext(); ) {
            nextCondition = conditionIter.next();
            if (nextCondition.toString().equals(condition.toString())) {
                return;
            }
        }
        conditions.add(condition);
    }

    public void addJoin(Table srcTable, String srcColumnname, Table destTable, String destColumnname) {
        // The join is routed through addCondition, so adding the same join twice leaves one
        // condition.
        addCondition(new JoinCondition(srcTable.getTableColumn(srcColumnname), destTable.getTableColumn(destColumnname)));
    }

    public void addOrder(Order order) {
        // No duplicate check here, unlike the other add methods: the same order added twice
        // renders twice.
        this.order.add(order);
    }

    public void addOrder(Table table, String columnname, boolean ascending) {
        // Passing ascending false makes toString append DESC after this entry.
        addOrder(new Order(table.getTableColumn(columnname), ascending));
    }

    public void addGroup(Group group) {
        // dont allow duplicate groups
        Group nextGroup;
        for (Iterator<Group> groupIter = this.group.iterator(); groupIter.hasNext(); ) {
            nextGroup = groupIter.next();
            if (nextGroup.toString().equals(group.toString())) {
                return;
            }
        }
        this.group.add(group);
    }

    public void addGroup(Table table, String columnname) {
        addGroup(new Group(table.getTableColumn(columnname)));
    }

    public void setInnerSelect(boolean innerSelect) {
        this.innerSelect = innerSelect;
    }

    public void setTreatAsTable(boolean treatAsTable) {
        this.treatAsTable = treatAsTable;
    }

    public boolean isTreatAsTable() {
        return this.treatAsTable;
    }

    public void setDistinct(boolean isDistinct) {
        this.isDistinct = isDistinct;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();

        if (innerSelect) {
            // The opening parenthesis follows this statement's indent text and is closed before
            // the alias is appended.
            buffer.append(this.getIndent().toString());
            buffer.append("(");
        }
        buffer.append("SELECT");
        if (isDistinct) {
            buffer.append(" DISTINCT");
        }

        Column nextCol;
        boolean firstCol = true;
        for (Iterator<Column> columnIter = columns.iterator(); columnIter.hasNext(); ) {
            nextCol = columnIter.next();
            // Each column is given an indent one level deeper before its text is taken; this
            // happens even for nested selects that are then skipped.
            nextCol.setIndent(new Indentation(this.getIndent().getDepth() + 1));
            // A nested Select flagged as a table belongs in FROM, so it is left out of the column
            // list.
            if (nextCol instanceof Select) {
                if (((Select) nextCol).isTreatAsTable()) {
                    continue;
                }
            }
            // firstCol is cleared only after a column is written, so a skipped select never leaves
            // a leading comma.
            if (!firstCol) {
                buffer.append(", ");
            }
            buffer.append(nextCol.toString());
            firstCol = false;
        }

        // With an indent its text separates the column list from FROM; otherwise a single space
        // does.
        if (this.getIndent() != null) {
            buffer.append(this.getIndent().toString());
        } else {
            buffer.append(" ");
        }
        buffer.append("FROM");
        boolean firstTable = true;// used to check for the 1st table

        // put left outer joins in the from clause
        Condition nextCondition;
        // Outer joins are collected before the table loop so the tables they name are known and
        // can be skipped there.
        List<LeftOuterJoinCondition> outerJoins = findOuterJoins();
        List<String> outerJoinsTables = new ArrayList<>();
        for (Iterator<LeftOuterJoinCondition> ojIter = outerJoins.iterator(); ojIter.hasNext(); ) {
            if (!firstTable) {
                buffer.append(", ");
            }
            firstTable = false;
            // Each outer join condition becomes a comma-separated FROM entry, written before any
            // plain table.
            LeftOuterJoinCondition nextOJ = ojIter.next();
            nextOJ.setIndent(new Indentation(this.getIndent().getDepth() + 1));
            buffer.append(nextOJ.toString());
            // Tables are matched by name and alias, so a second alias of a joined table stays in
            // the list below.
            outerJoinsTables.add(nextOJ.getDest().getTable().getName() + " " + nextOJ.getDest().getTable().getAlias());
            outerJoinsTables.add(nextOJ.getSource().getTable().getName() + " " + nextOJ.getSource().getTable().getAlias());
        }

        // put remaining tables into from clause
        Object nextTable;
        // Tables appear in insertion order: base table first, then those added directly or through
        // columns.
        for (Iterator tableIter = tables.iterator(); tableIter.hasNext(); ) {
            nextTable = tableIter.next();
            //If the current table is in the outerJoinsTables list then dont process it
            if ((nextTable instanceof Table) && (outerJoinsTables.contains(((Table) nextTable).getName() + " " + ((Table) nextTable).getAlias()))) {
                continue;
            }
            if (!firstTable) {
                buffer.append(", ");
            }
            firstTable = false;
            ((Formatable) nextTable).setIndent(new Indentation(this.getIndent().getDepth() + 1));
            buffer.append(nextTable.toString());
        }
        buffer.append(this.getIndent().toString());
        // put conditions into where clause
        if (conditions.size() > outerJoins.size()) {
            buffer.append("WHERE");
            boolean firstCondition = true;
            for (Iterator<Condition> conditionIter = conditions.iterator(); conditionIter.hasNext(); ) {
                nextCondition = conditionIter.next();
                if (!(nextCondition instanceof LeftOuterJoinCondition)) {
                    nextCondition.setIndent(new Indentation(this.getIndent().getDepth() + 1));
                    if (!firstCondition) {
                        // AND goes before each later condition, whose own text then begins with
                        // its indent.
                        buffer.append(" AND");
                    }
                    buffer.append(nextCondition.toString());
                    firstCondition = false;
                }
            }
            buffer.append(this.getIndent().toString());
        }

        // Groups render comma-separated in insertion order, each one level deeper than this
        // statement.
        if (group.size() > 0) {
            boolean firstGroup = true;
            buffer.append("GROUP BY");
            for (Iterator<Group> groupIter = group.iterator(); groupIter.hasNext(); ) {
                Group nextGroup = groupIter.next();
                if (!firstGroup) {
                    buffer.append(", ");
                }
                nextGroup.setIndent(new Indentation(this.getIndent().getDepth() + 1));

                buffer.append(nextGroup.toString());
                firstGroup = false;
            }
            //Append a new line & add the indentation
            buffer.append(this.getIndent().toString());
        }

        // put order by into statement
        if (order.size() > 0) {
            buffer.append("ORDER BY");
            boolean firstOrder = true;
            // Each Order's direction is appended right after that entry. For example, (a asc, b
            // desc) renders as "a, b DESC".
            boolean ascending = false;
            Order nextOrder;
            for (Iterator<Order> orderIter = order.iterator(); orderIter.hasNext(); ) {
                nextOrder = orderIter.next();
                if (!firstOrder) {
                    buffer.append(", ");
                }
                nextOrder.setIndent(new Indentation(this.getIndent().getDepth() + 1));
                buffer.append(nextOrder.toString());
                firstOrder = false;
                // keep track of asc or desc
                ascending = nextOrder.isAscending();
                // if this order is desc
                if (!ascending) {
                    buffer.append(" DESC");
                }
            }
            //Append a new line & add the indentation
            buffer.append(this.getIndent().toString());
        }

        // if a inner select
        if (innerSelect) {
            // Closes the parenthesis opened at the start, after all clauses and before the alias.
            buffer.append(")");
        }

        // add the alias
        if (getName() != null) {
            // getName is the Column name and acts as the alias; a select used as a table gets ")
            // sub" rather than ") AS sub".
            if (!treatAsTable) {
                buffer.append(" AS");
            }
            buffer.append(" ");
            buffer.append(getName());
        }
        return buffer.toString();
    }

    /**
     * find all the conditions that need to go into the from clause for left outer joins
     */
    private List<LeftOuterJoinCondition> findOuterJoins() {
        LeftOuterJoinCondition curr;
        List<LeftOuterJoinCondition> joins = new ArrayList();
        // Each condition is cast; a ClassCastException marks a non-outer-join and is swallowed, so
        // the result keeps condition order and also takes any subclass of LeftOuterJoinCondition.
        for (Iterator i = conditions.iterator(); i.hasNext(); ) {
            try {
                curr = (LeftOuterJoinCondition) i.next();
                joins.add(curr);
            } catch (ClassCastException e) {
                // not a left outer join, skip it
            }
        }
        return joins;
    }

}
