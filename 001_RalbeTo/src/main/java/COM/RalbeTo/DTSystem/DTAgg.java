package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.ExecAgg;
import COM.RalbeTo.DBSystem.ExecGroup;
import COM.RalbeTo.DBSystem.Sortable;
import COM.RalbeTo.DBSystem.StackAgg;
import COM.RalbeTo.DBSystem.StackCtl;
import COM.RalbeTo.DBSystem.StackLog;
import COM.RalbeTo.DBSystem.StackOp;
import COM.RalbeTo.DBSystem.ValueBuffer;

import java.util.Vector;

/** Helps compile Aggregates.
     */
class DTAgg
{
  /** Set to true if there is an aggregate without distinct.
   */
  public boolean accAll = false;

  /** Set to true if there is an aggregate with distinct.
   */
  public boolean accDistinct = false;
  /**
   * Set in compile when there is a group-by list or a distinct aggregate; it picks ExecGroup over
   * ExecAgg.
   */
  public boolean sorted = false;

  /** Counts the accumulators.
   */
  public int accPtr;
  public ValueBuffer acc;

  /** Counts the attributes coming from a sorted subquery.  Used by
   * <code>generate</code> to find and access the correct attributes to do
   * aggregate calculations.
   */
  public int attrPtr;

  /** Receives the generated operations.
   */
  public Vector vector;
  /** Set while generating for distinct aggregates.
   */
  boolean	distinct;
  /** When <code>distinct</code> is true, the next distinct expression found
   * will be set here and compared to other distinct expressions.
   */
  Edge		distinctExp;
  DTAttr[]		attr;
  DTCompile		system;

  public DTAgg(DTCompile system)
  {
    this.system = system;
  }


  /** Compiles the grouping and aggregate evaluation of table.
   */
  public void compile(DTTable table)
      throws DTException, DBException
  {
    // Edge slots used below: 0 is the group-by list node, 1 the having expression, 2 the select
    // expression, 3 a group-by attribute whose rel is taken.
    Edge[] edge = ((Node)table.exp.obj).edge;
    Node obj = (Node)edge[0].obj;
    int ordLen;
    int generatePtr;

    int distinctAccPtr = 0;

    // create ctstack and attributes for expressions in groupby
    ordLen = obj.edge.length;

    generatePtr = system.ctStack.get();

    system.agg = this;
    system.ctStack.replace(new StackDescr((byte)1,0,0,0,0L,0L));
    system.ctStack.up();

    // run through all and count the sorted attributes
    generate(null,1,edge[2],edge[1],false,null,0);
    // The first pass counts the non-distinct aggregate arguments; a distinct pass adds one slot,
    // because every distinct aggregate must share one expression.
    int aggAttrs = attrPtr;

    if(accDistinct) {
      distinctAccPtr++;
      generate(null,1,edge[2],edge[1],true,null,0);
      aggAttrs++;
    }

    // add the extra element for having
    sorted=( (ordLen > 0) || (distinctAccPtr > 0) );
    // One extra slot holds the having flag, only when sorting and bit 4 of table.flag is clear.
    int hav = (sorted && (table.flag&4) == 0)?1:0;
    DTAttr exp[] = new DTAttr[ordLen+hav+aggAttrs];

    Vector vector = new Vector();

    // With no group-by, an empty relation stands in so the later compile and save calls still get
    // a relation.
    DTRel e = (ordLen>0) ? ((DTAttr)edge[3].obj).rel : new DTRel(null,0);

    system.compile(e,exp.length);

    // generate all topps to evaluate expressions to internal format
    for(int i=0;i<ordLen;i++) {
      Edge el = obj.edge[i];
      system.generate(vector,el);
      if (el.op == 5)
      system.generate(vector,((DTAttr)el.obj).type);
    }

    // add attributes
    for(int i=0;i<ordLen;i++) {
      system.evaluate(obj.edge[i]);
      exp[i] = new DTAttr(null,system.ctStack.at(0),0,0,null);
    }

    if(hav > 0) {
      system.ctStack.up();
      system.ctStack.replace(new StackDescr((byte)1,0,0,0,0L,0L));
      // The having slot lands just after the group-by slots in exp.
      exp[ordLen] =
      new DTAttr(null,system.ctStack.at(0),0,0,null);
      StackOp op = new StackCtl(ordLen,1);
      vector.addElement(op);
      ordLen+=hav;
    }

    int accLen = 0;

    // generate aggregate accumulators
    if(accAll || accDistinct) {
      if(accDistinct) {
        // Distinct accumulators come first, then the non-distinct ones start after the single
        // distinct attribute slot.
        generate(vector,2,edge[2],edge[1],true,exp,ordLen);
        accLen = accPtr;
      }
      if(accAll) {
        generate(vector,2,edge[2],edge[1],false,exp,ordLen+distinctAccPtr);
        accLen+= accPtr;
      }

    }

    // Restores the stack pointer saved before the passes, dropping any descriptors pushed while
    // generating.
    system.ctStack.set(generatePtr);
    Sortable srt=null;

    // generate a sort order for the accumulators found (group keys, then the distinct argument)
    if(sorted) {
      system.save(exp,e);
      srt = system.newSortable(system.newKey(exp),ordLen+distinctAccPtr,system.objKey(exp));
    }
    // allocate the accumulators
    acc = new ValueBuffer(accLen);


    // generate the output selectlist
    Vector select = new Vector();
    Vector save = new Vector();

    if(accAll)
    generate(select,3,edge[2],edge[1],false,exp,ordLen+distinctAccPtr);

    if(accDistinct)
    generate(save,3,edge[2],edge[1],true,exp,ordLen);

    // Reset so the output select list numbers accumulators from 0 again, in the same order as the
    // accumulators.
    accPtr=0;
    Vector output = new Vector();

    // generate output expression, select list without aggregate calls
    system.generate(output,edge[2]);
    // Attributes are generated from last to first.
    for(int i=table.attr.length;i-->0;)
    system.generate(output,table.attr[i],false);

    Vector having;

    if (edge[1] != null || hav != 0) {
      having = new Vector();
      if (edge[1] != null) {
        system.generate(having, edge[1]);
      }
      // When there is a user having clause plus the extra flag slot, a logical op is appended to
      // combine them.
      if (hav > 0 && edge[1] != null) {
        StackOp op = new StackLog();
        op.set((byte)1);
        having.addElement(op);
      }
    } else {
      having = null;
    }

    // generate the finished object
    system.agg = null;
    table.compile =
    sorted ?
    new ExecGroup(table.tab[0].compile,
		  system.generate(vector),
 		  system.generate(output),
		  having!=null ? system.generate(having) : null,
		  select.size()>0 ? system.generate(select) : null,
		  save.size()>0 ? system.generate(save) : null,
		  srt,acc,e.compile,
		  table.op == 12 ? -35 : -3) :

    new ExecAgg(table.tab[0].compile,system.generate(output),
     (having!=null) ? system.generate(having) : null,
     select.size()>0 ? system.generate(select) : null,
     acc, e.compile);

  }

  /** Run through this expression and handle the aggregate calls found in it
   * according to the pass given by export.
   */
  protected void generate(int export,Edge exp)
      throws DTException, DBException
  {
    if(exp.op!=4)
      return;
    Node obj = (Node)exp.obj;
    NodeDescr nd =(NodeDescr)system.nodeTable.get(obj.name);
    // Mode 6 marks an aggregate call; any other node is walked so nested aggregates are still
    // found.
    if (nd.mode == 6) {

      Edge expression; // expression to be modified
      int accTemp = 0; // 1: first distinct expression, 2: repeated one
      if(obj.name.equals("countall"))
        expression = null;
      else
        expression = obj.edge[0];

      if(expression != null &&
           expression.op == 4) {
        if(((Node)expression.obj).name.equals("distinct")) {
          expression = ((Node)expression.obj).edge[0];
          accDistinct=true;
          if(distinct) { // outer distinct

            if(distinctExp != null) {
              // Every distinct aggregate must use the same argument; a second, different one is
              // rejected with error 77.
              if(expression.equals(distinctExp))
                accTemp = 2;
              else
                throw new DTException(77,expression);

            } else {
              accTemp=1;
	      distinctExp = expression;
            }

          } else
          export=0;

        } else
        {
          accAll=true;
          if(distinct)
            export=0;
        }
      } else {
	accAll=true;
        if(distinct)
          export=0;
      }
      int generatePtr2 = system.ctStack.get();

      switch(export) {
        case 0:
        // find aggregate
        accPtr++;

        // ISSUE: strangely enough, average needs two accumulators
        if(obj.name.equals("avg"))
          accPtr++;
        break;

        case 2:
	if(accTemp > 1)
          system.ctStack.replace(new StackDescr(attr[attrPtr].type));
	else if(expression != null) {
	  if(sorted) {
	    system.generate(vector, expression);
	    system.ctStack.set(generatePtr2);
	    attr[attrPtr] =
		new DTAttr(null, system.ctStack.at(0), 0, 0, null);
          } else
	    system.evaluate(expression);
        }
        accPtr++;
        // ISSUE: strangely enough, average needs two accumulators
        if(obj.name.equals("avg"))
          accPtr++;
	break;

	case 3:
        if(expression != null) {
	  if(sorted)
            system.generate(vector, attr[attrPtr]);
	  else {
 	    system.generate(vector, expression);
            system.ctStack.set(generatePtr2);
          }
        }
	generate(nd, true);
	break;

      }
      system.ctStack.set(generatePtr2);

      // advance to the next sorted attribute
      if(export > 0 && expression != null && accTemp == 0)
	attrPtr++;

    } else {
       // iterate through aggregate finding..
       for(int i=0;i<obj.edge.length;i++)
         generate(export,obj.edge[i]);
    }
  }

  /** Append the accumulation step for the aggregate described by
   * <code>nd</code>.
   */
   public void generate(NodeDescr nd, boolean nb)
   {
     // accPtr must match the slot numbering from the counting pass, or results would read the
     // wrong accumulators.
     vector.addElement(new
       StackAgg(acc,accPtr,system.ctStack.at(0).type,nd.op,nb));

     accPtr++;
     // ISSUE: strangely enough, average needs two accumulators
     if(nd.op == 2)
	accPtr++;
  }



  /** Locate all aggregates contained within a SQL query.
   * @param export the generation pass to run
   */
  public void generate(Vector v,int export,Edge e,Edge exp,boolean nb,DTAttr attr[],int attrPtr)
  throws DTException, DBException
  {
    // Each pass starts with counters and the distinct expression reset, so passes can be run one
    // after another on the same instance.
    accPtr=0;
    this.attrPtr= attrPtr;
    vector = v;
    this.distinct=nb;
    this.attr=attr;
    distinctExp=null;

    // generate aggregates passed back in export
    generate(export,e);

    // same for order by
    if(exp!=null)
    generate(export,exp);

  }
}
