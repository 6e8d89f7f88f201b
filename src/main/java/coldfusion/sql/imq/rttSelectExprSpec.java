/*
 * Runs one SELECT over in-memory query tables, and validate must come before evaluate. validate
 * checks the FROM tables (skipped when the DEBUG_IMQ property is "standalone"), builds the
 * expanded select list, validates WHERE, GROUP BY and HAVING, and records result column names;
 * validateOrderBy then appends names of ORDER BY columns placed past the select list. evaluate
 * builds an empty result table from those names and the expanded list's metadata. It then either
 * filters one table row by row or joins the first two tables into row tuples, groups when
 * aggregates or GROUP BY are present, and finally applies HAVING and DISTINCT to the result table.
 */
package coldfusion.sql.imq;

import coldfusion.sql.QueryTable;
import coldfusion.sql.QueryTableMetaData;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/******************************************************************************
 * rtt - Run time Tree
 * Select Expression Node
 ***************************************************************************** */

class rttSelectExprSpec extends rttSelectExpr
{

/**
 * Set by setDistinctFlag and read at the end of evaluate.
 */
boolean distinctFlag = false;
protected jdbcStatement jdbcStmt = null;
private SelectColumnList selectList = null;
/**
 * Built fresh by validate, so it is null (and getExpandedSelectList returns null) until validate
 * has run.
 */
private SelectColumnList expandedSelectList = null;
private SelectColumnList expandedScratchList = null;
private TableList fromTableList = null;
private GroupByColumnList groupByList = null;
/**
 * Starts as an always-true condition so a query without WHERE still runs through the same filter
 * code.
 */
private rttExprCond whereCond = null;
/**
 * Null means no HAVING clause; validate and evaluate both skip it then.
 */
private rttExprCond havingCond = null;
/**
 * Result column names in order: select-list names from validate, then ORDER BY names from
 * validateOrderBy; createResultTable turns them into the table's columns.
 */
private LinkedList columnNames;
/**
 * Read once when the class loads; later changes to the system property have no effect.
 */
private static String debugImqStandalone = System.getProperty("DEBUG_IMQ");
/**
 * Starting size for tuple lists from a single table; the lists still grow past it.
 */
private static final int INITIAL_CAPACITY = 32;
/**
 * Starting size for tuple lists built by the joins.
 */
private static final int LARGE_CAPACITY = 100;


rttSelectExprSpec()
{
    whereCond = new rttExprCondTrue();
    // columnNames list used to store the result column names, including order by columns
    columnNames = new LinkedList();
}

void setParentStmt(rttSelectStmt stmt)
{
    parentStmt = stmt;
}

void setJdbcStatement(jdbcStatement stmt)
{
    jdbcStmt = stmt;
}

void setSelectList(SelectColumnList selectColList)
{
    selectList = selectColList;
}

SelectColumnList getSelectList()
{
    return(selectList);
}

SelectColumnList getExpandedSelectList()
{
    return(expandedSelectList);	
}

void setTableList(TableList tableList)
{
    fromTableList = tableList;
}

TableList getTableList()
{
    return(fromTableList);
}
	
void setGroupByList(GroupByColumnList list)
{
    groupByList = list;
}
	
GroupByColumnList getGroupByList()
{
    return(groupByList);
}

void setWhereCondition(rttExprCond WhereCond)
{
    whereCond = WhereCond;
}

void setHavingCondition(rttExprCond HavingCond)
{
    havingCond = HavingCond;
}

void setDistinctFlag()
{
    distinctFlag = true;	
}

/**
 * Copies columnNames, in list order, into a new array of exactly its size.
 */
private String [] toArray(List ColList)
{
    // convert the column names linked list into an array
    String colNames[] = new String [columnNames.size()];
    String str = null;
    for(int i = 0; i<columnNames.size(); i++) {
        str = (String)columnNames.get(i);
        colNames[i] = str;
    }
    return colNames;
}


/**
 * Builds one metadata entry per column of the expanded select list, in that list's order, with the
 * type name derived from each column's SQL type.
 */
private QueryTableMetaData createResultTableMetaData()
{
    QueryTableMetaData tblMeta = new QueryTableMetaData();
    int colCount = expandedSelectList.getColumnCount();
    String[] colName = new String[colCount];
    boolean[] colCase = new boolean[colCount];
    int[] colType = new int[colCount];
    String[] colTypeName = new String[colCount];
    ListIterator iter = expandedSelectList.colList.listIterator();
    for (int i = 0; iter.hasNext(); i++) {
        ExprColumn col = (ExprColumn)iter.next();
        ColumnMetaData colMeta = col.getMetaData();
        colName[i] = colMeta.colName;
        colCase[i] = colMeta.colCase;
        colType[i] = colMeta.colType;
        colTypeName[i] = rttExpr.getSqlTypeName(colMeta.colType);
    }
    tblMeta.setColumnCount(colCount);
    tblMeta.setColumnLabel(colName);
    tblMeta.setColumnCase(colCase);
    tblMeta.setColumnType(colType);
    tblMeta.setColumnTypeNames(colTypeName);
    return(tblMeta);
}

/**
 * Creates the zero-row result table and stores it with setResultTable, which is where
 * rttSelectStmt later fetches it.
 */
private QueryTable createResultTable()
{
    String colNames[] = toArray(columnNames);        
    QueryTable tbl = new QueryTable(0, colNames);
    QueryTableMetaData tblMeta = createResultTableMetaData();
    tbl.setMetaData(tblMeta);
    setResultTable(tbl);
    return(tbl);
}

void evaluate() throws imqException
{
    QueryTable resultTable = createResultTable();	

    boolean selectListHasAggrExpr = expandedSelectList.hasAggrExpr();
    // Plain projection: a single table is filtered and projected row by row; otherwise the join
    // tuples each become one result row.
    if (!selectListHasAggrExpr && groupByList == null) {
        // SELECT List has no AggrExpr and there is no GROUP BY.
        if (fromTableList.size() == 1) {
            evaluateWhere(resultTable);
        } else {
            List<RowTuple> tupleVect = evaluateJoin();
            evaluateNonGroupBy(resultTable, tupleVect);
        }	
    } else {
        List<RowTuple> tupleVect;

        // Aggregation needs every matching row before any output row exists, so matches are first
        // collected as tuples.
        if (fromTableList.size() == 1) {
            tupleVect = evaluateAggrWhere();
        } else {
            tupleVect = evaluateJoin();
        }

        if (!tupleVect.isEmpty()) {
          // The stream-based grouping is taken only when ORDER BY is present and
          // imqTable.enforceOldBehaviour is false.
          if (!imqTable.enforceOldBehaviour && hasOrderByList)
            evaluateGroupByNew(resultTable, tupleVect);
          else
            evaluateGroupBy(resultTable, tupleVect);
        } else if (groupByList == null && selectListHasAggrExpr) {
          // No matching rows and no GROUP BY but an aggregate: evaluateGroupBy still produces one
          // result row. With GROUP BY and no rows, no row is produced.
          evaluateGroupBy(resultTable, tupleVect);
        }

        // HAVING filters rows of the already grouped result table.
        if (havingCond != null) {
          evaluateHaving(resultTable);
        }
      }

      // DISTINCT is skipped only for aggregation without GROUP BY, which yields a single row.
      if (distinctFlag && (groupByList != null || !selectListHasAggrExpr)) {
        evaluateDistinct(resultTable);
      }
}

private void evaluateWhere(QueryTable qTable) throws imqException
{
	// In the parallel branch an imqException is rethrown wrapped in a RuntimeException.
	// Collectors.toList keeps the source order, so rows come out in the same order as in the
	// sequential branch.
	if (imqTable.executeParallel(fromTableList.getImqTable(0).list.size())) {
		List<Row> list = fromTableList.getImqTable(0).list.parallelStream()
				.filter((Row r) -> {
					try {
						return whereCond.evaluate(r);
					} catch (imqException e) {
						throw new RuntimeException(e);
					}
				})
				.map((Row r) -> {
					try {
						return expandedSelectList.evaluate(r);
					} catch (imqException e) {
						throw new RuntimeException(e);
					}
				})
				.collect(Collectors.toList());
		fromTableList.getImqTable(0).ensureCapacity(list.size());
		for (Row rr : list)
			qTable.addRowLast(rr);
	} else {
		// The sequential branch walks table 0 only; booleanValue reads the result of the evaluate
		// call just before it, and next must follow every row or the loop never ends.
		TableListIterator tblListIter = new TableListIterator(fromTableList);
		int tblId = 0;
		while (tblListIter.hasNext(tblId)) {
			whereCond.evaluate(tblListIter);
			if (whereCond.booleanValue()) {
				Row row = expandedSelectList.evaluate(tblListIter);
				qTable.addRowLast(row);
			}
			tblListIter.next(tblId);
		}
	}
}

/**
 * Wraps each row of table 0 that passes WHERE in a one-slot RowTuple; both branches return an
 * ArrayList.
 */
private List<RowTuple> evaluateAggrWhere() throws imqException
{
	if (imqTable.executeParallel(fromTableList.getImqTable(0).list.size())) {
		return fromTableList.getImqTable(0).list.parallelStream()
				.filter((Row r) -> {
					try {
						return whereCond.evaluate(r);
					} catch (imqException e) {
						throw new RuntimeException(e);
					}
				})
				.map((Row r) -> {
					return new RowTuple(r);
				})
				.collect(Collectors.toCollection(ArrayList::new));
	} else {
		List<RowTuple> tupleVector = new ArrayList<RowTuple>(INITIAL_CAPACITY);
		TableListIterator tblListIter = new TableListIterator(fromTableList);
		while (tblListIter.hasNext(0)) {
			whereCond.evaluate(tblListIter);
			if (whereCond.booleanValue()) {
				RowTuple rowTuple = new RowTuple(1);
				rowTuple.set(0, tblListIter.getCurrentRow(0));
				tupleVector.add(rowTuple);
			}
			tblListIter.next(0);
		}
		return tupleVector;
	}
}

/**
 * With GROUP BY, tuples are merge-sorted on the group columns so equal keys sit next to each other
 * and the iterator can walk them as groups. Without GROUP BY, all tuples go to the iterator as one
 * list with the flag true.
 */
private void evaluateGroupBy(QueryTable qTable, List<RowTuple> tupleVector) 
	throws imqException
{
	TupleSorter tupleSorter = null;
	GroupTableListIterator gtblIter = null;
	if (groupByList != null) {
		tupleSorter = new TupleSorter(fromTableList, tupleVector, groupByList);
		tupleSorter.mergeSort();
		gtblIter = new GroupTableListIterator(fromTableList, tupleSorter);
	} else {
		gtblIter = new GroupTableListIterator(fromTableList, tupleVector, true);
	}

	// When the iterator reports no group at all, the select list is still evaluated once, so an
	// aggregate query always yields exactly one row on this path.
	if (gtblIter.hasNextGroup()) {
		while (gtblIter.hasNextGroup()) {
			gtblIter.nextGroup();
			Row row = expandedSelectList.evaluate(gtblIter);
			qTable.addRowLast(row);
		}
	} else {
		// No groups: evaluate once to produce a single result row
		Row row = expandedSelectList.evaluate(gtblIter);
		qTable.addRowLast(row);
	}  
}

/**
 * Same result as evaluateGroupBy, but groups come as a stream from TupleSorter.groupBy and are
 * evaluated through the stream. imqException is wrapped in RuntimeException.
 */
private void evaluateGroupByNew(QueryTable qTable, List<RowTuple> tupleVector) 
	throws imqException
{
	TupleSorter tupleSorter = null;
	Group gtblIter = null;
	if (groupByList != null) {
		tupleSorter = new TupleSorter(fromTableList, tupleVector, groupByList);
		Stream<Group> groups = tupleSorter.groupBy();

		List<Row> results = groups
				.map((Group group) -> {
					try {
						return expandedSelectList.evaluate(group);
					} catch (imqException e) {
						throw new RuntimeException(e);
					}
				})
				.collect(Collectors.toList());
		// Results are collected first so the table can be sized once before the rows are appended.
		qTable.ensureCapacity(results.size());
		for (Row row : results)
			qTable.addRowLast(row);
	} else {
		// Without GROUP BY, every tuple forms a single Group, giving exactly one result row.
		gtblIter = new Group(tupleVector);
		Row row = expandedSelectList.evaluate(gtblIter);
		qTable.addRowLast(row);
	}  
}


/**
 * Walks the join tuples with the grouping flag false, unlike evaluateGroupBy, and appends one
 * result row for each step of the iterator.
 */
private void evaluateNonGroupBy(QueryTable qTable, List<RowTuple> tupleVector) 
	throws imqException
{
		GroupTableListIterator gtblIter;
		gtblIter = new GroupTableListIterator(fromTableList, tupleVector, false);
		while (gtblIter.hasNextGroup()) {
		gtblIter.nextGroup();
		Row row = expandedSelectList.evaluate(gtblIter);
		qTable.addRowLast(row);
	}  
}


/**
 * Wraps the result table as the only table of a new TableList named "ResultTable", so HAVING is
 * evaluated against result rows. Rows that fail are removed, and resetRowVector runs once the walk
 * is done.
 */
private void evaluateHaving(QueryTable qTable) throws imqException
{
    TableList tblList = new TableList();
    tblList.addTableName("ResultTable");
    tblList.setTable(qTable, 0);
    TableListIterator tblListIter = new TableListIterator(tblList, 1);
    while (tblListIter.hasNext(0)) {
        havingCond.evaluate(tblListIter);
        if (!havingCond.booleanValue()) {
            ((imqTable)qTable).removeRow(tblListIter.getCurrentRow(0));
        }
        tblListIter.next(0);
    }
    qTable.resetRowVector();
}

/**
 * Sorts on the first getResultColumnCount() columns so duplicates become adjacent, then drops
 * repeats comparing only those columns. For example, rows (a,1),(b,2),(a,1) sort to
 * (a,1),(a,1),(b,2) and leave (a,1),(b,2).
 */
private void evaluateDistinct(QueryTable qTable) throws imqException
{
    imqTable imqTbl = (imqTable)qTable;
    int resColCount = expandedSelectList.getResultColumnCount();
    imqTbl.sort(resColCount);
    imqTbl.removeDuplicateRows(resColCount);	
}


/**
 * Nested-loop join of tables 0 and 1: every pair is built and kept only if WHERE holds. The
 * parallel branch is chosen when either table is large enough for imqTable.executeParallel. It
 * flattens over table 0, so tuples keep the table-0-major order of the sequential branch.
 */
private List<RowTuple> evaluateSimpleJoin() throws imqException
{
	List<Row> list1 = fromTableList.getImqTable(0).list;
	List<Row> list2 = fromTableList.getImqTable(1).list;
	if (imqTable.executeParallel(list1.size()) || imqTable.executeParallel(list2.size())) {
		Stream<Row> stream1 = list1.parallelStream();
		return stream1.flatMap((Row r1) -> {
			return list2.stream()
			.map((Row r2) -> {
				return new RowTuple(r1, r2);})
			.filter( rowTuple -> {
				try {
					return whereCond.evaluate(rowTuple);
				} catch (imqException e) {
					throw new RuntimeException(e);
				}
			});
		}).collect(Collectors.toCollection(ArrayList::new));
	} else {
		List<RowTuple> tupleVector = new ArrayList<RowTuple>(LARGE_CAPACITY);
		TableListIterator tblListIter = new TableListIterator(fromTableList); 

		while (tblListIter.hasNext(0)) {
			// Rewinds table 1 for each row of table 0 so that every pair is visited.
			tblListIter.reset(1);
			while (tblListIter.hasNext(1)) {
				whereCond.evaluate(tblListIter);
				if (whereCond.booleanValue()) {
                RowTuple rowTuple = new RowTuple(2);
                rowTuple.set(0, tblListIter.getCurrentRow(0));
                rowTuple.set(1, tblListIter.getCurrentRow(1));
                tupleVector.add(rowTuple);
				}
				tblListIter.next(1);
			}
			tblListIter.next(0);
		}
		return tupleVector;
	}
}

/**
 * Merge join for a simple join condition. It sorts copies of both tables on their join columns and
 * advances whichever side has the smaller key: a positive comparison moves table 1, a negative one
 * moves table 0. On equal keys it emits every pairing of the two equal runs. For example, left
 * keys 1,2,2 against right keys 2,2,3 give four tuples for key 2.
 */
private List<RowTuple> evaluateMergeSortJoin() throws imqException
{
    TableList dupFromTableList = new TableList();
    dupFromTableList.count = 2;
    // Sorting works on the tables returned by getShallowCopy, not on the FROM table list entries
    // themselves.
    dupFromTableList.setTable(fromTableList.getQueryTable(0).getShallowCopy(), 0);
    dupFromTableList.setTable(fromTableList.getQueryTable(1).getShallowCopy(), 1);			
    imqTable[] table = dupFromTableList.asImqTableArray();

    // sort both tables on their join columns
    int[] colId = whereCond.getJoinColumnsId();
    table[0].sort(colId[0], true);
    table[1].sort(colId[1], true);
    table[0].resetRowLinks();
    table[1].resetRowLinks();

    List<RowTuple> tupleVector = new ArrayList<RowTuple>(LARGE_CAPACITY);
    TableListIterator tblListIter = new TableListIterator(dupFromTableList);

    while (tblListIter.hasNext(0) && tblListIter.hasNext(1)) {
        if (whereCond.evaluateSimpleJoin(tblListIter) > 0) {
            tblListIter.next(1);
        } else if (whereCond.evaluateSimpleJoin(tblListIter) < 0) {
            tblListIter.next(0);
        } else {
            // current rows of both tables match on the join column
            // bookmark position for j 
            Row startRow = tblListIter.getCurrentRow(1);
            Row endRow = null;
            while (tblListIter.hasNext(0) && whereCond.evaluateSimpleJoin(tblListIter) == 0) { // i
                while (tblListIter.hasNext(1) && whereCond.evaluateSimpleJoin(tblListIter) == 0) { // j
                    RowTuple rowTuple = new RowTuple(2);
                    rowTuple.set(0, tblListIter.getCurrentRow(0));
                    rowTuple.set(1, tblListIter.getCurrentRow(1));
                    tupleVector.add(rowTuple);
                    tblListIter.next(1);
                }
                // The first table 1 row after the run. Restoring it below resumes the scan past
                // the run instead of rereading it.
                endRow = tblListIter.getCurrentRow(1);
                tblListIter.reset(1, startRow);  
                tblListIter.next(0);
            } 

            tblListIter.reset(1, endRow);
        }
    }
    // Reset RowLinks of rows after usage
    fromTableList.getImqTable(0).resetRowLinks();
    fromTableList.getImqTable(1).resetRowLinks();
    return(tupleVector);
}

// This evaluates a join of two tables
private List<RowTuple> evaluateJoin() throws imqException
{
    if (whereCond.isSimpleJoinCondition()) {
        return(evaluateMergeSortJoin());
    } else {
        return(evaluateSimpleJoin());
    }
}


/**
 * The order of steps matters: the expanded select list must exist before WHERE, GROUP BY and
 * HAVING are validated against it, and its names are recorded last for createResultTable.
 */
void validate() throws imqException
{

	// The JDBC-backed validation of the FROM tables is skipped only when DEBUG_IMQ equals
	// "standalone", ignoring case.
	if (debugImqStandalone == null || debugImqStandalone.compareToIgnoreCase("standalone") != 0) {
        	jdbcConnection jdbcConn = getParentStmt().getJdbcStatement().getJdbcConnection();
        	fromTableList.validate(jdbcConn);
	}

  	expandedSelectList = new SelectColumnList();
          	
  	selectList.validate(expandedSelectList, fromTableList);
               
  	//ensure unique aliases
        expandedSelectList.validateUniqueAliases();

	if (whereCond != null) {
		whereCond.validate(fromTableList);
	}

	validateGroupBy();

	if (havingCond != null) {
		havingCond.validateHaving(this);
	}

	// create a list of the original column names;
	// order by columns not in the select list are appended later
	String colNames[] = expandedSelectList.getColumnNames();
	for(int i=0; i<colNames.length; i++)
		columnNames.add(colNames[i]);
}

/**
 * Validating group by fields and having fields
 * @throws imqException
 */
private void validateGroupBy() throws imqException
{
	// The select list is checked for grouping whenever there is GROUP BY, HAVING or any aggregate.
	// This runs before the GROUP BY list's own check.
	if (groupByList != null || havingCond != null 
			|| expandedSelectList.hasAggrExpr()) {
		// Process Group By after Select Column List
		expandedSelectList.validateGroupBy(this);
	}
	if (groupByList != null) {
		groupByList.validateGroupBy(this);
	}
}

void validateOrderBy(OrderByColumnList orderByList) throws imqException
{
	// selected keeps the original column count and marks the boundary between select-list ids and
	// ids handed to ORDER BY columns.
	int count = expandedSelectList.getColumnCount();
	int selected = count;
	ListIterator iter = orderByList.listIterator();
	while (iter.hasNext()) {
		rttExprOrderedcolumnref ordcolref = (rttExprOrderedcolumnref) iter.next();
		ordcolref.validate(expandedSelectList, fromTableList);
		// Columns not found in the select list get ids past it: with 3 select columns the first
		// gets 3, the next 4.
		if (ordcolref.getResultColumnId() == -1) {
			ordcolref.setResultColumnId(count);
			count++;
		}
	}
	// the order by columns that validate appended to the select list (names not selected, and
	// table.column even when its name is selected) need to have their names stored
	iter = orderByList.listIterator();
	while (iter.hasNext()) {
		rttExprOrderedcolumnref ordcolref = (rttExprOrderedcolumnref) iter.next();
		rttExprColumnref exprColumnref = ordcolref.getExprColumnref();
		// Only entries with a column reference and an id at or beyond the boundary add a name, and
		// they add it in ORDER BY order.
		if (exprColumnref != null && ordcolref.getResultColumnId() >= selected)
			columnNames.add(exprColumnref.getColumnName());	    
	}
}


}
