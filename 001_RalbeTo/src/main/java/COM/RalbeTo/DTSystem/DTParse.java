/*
 * Turns a token stream into a tree of Edge and Node objects by recursive-descent matching against
 * the table in DTParsex.production, where each entry carries a production id, an alternative
 * number (select), an entry type and a target id. The public parser wraps the text in a ScanODBC
 * scanner, finds the goal's first table entry and drives the recursive parser, which pulls tokens
 * on demand through scanner and tries alternatives in order. One ParseStack is shared by the whole
 * parse: tokens are pushed onto it, and when an alternative matches completely semantics rewrites
 * the matched entries into a tree before reduce collapses them and the surviving entry is
 * relabelled with the production id. Parameter markers are numbered through the stack's varseq
 * counter, which the top-level call hands to the using list.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.DBSystem.ValueDateTime;
import COM.RalbeTo.DBSystem.ValueDescr;

/**
 * Holds only static methods. The grammar comes from DTParsex.production, and the tree-building
 * helpers called unqualified below (stuffedge, unaryop, binaryop, under, typeop and others) are
 * inherited through DTParses, since no static import supplies them.
 */
public class DTParse extends DTParses {

    /**
     * Parses one input for production id goal and returns the entry holding the finished tree, or
     * null when no table entry has that id. A fresh ParseStack is built per call, so no parse
     * state or marker numbering carries over between calls. Failures are raised as DTException
     * with code 1 and the entry where parsing stopped.
     */
    static Edge parser(DBSession session, DTUsing useList, Scan s, int goal)
    throws DTException {
    ParseStack pStack = new ParseStack(session) ;
    int i=0 ;
    EdgeParse pNode = null ;

    // Linear scan for the first entry of the goal production. The recursive parser then steps
    // forward from this index through the goal's alternatives, so the table must keep each
    // production's entries together.
    for (;i < DTParsex.production.length; i++) {
        if (goal == DTParsex.production[i].id) {
        break ;
        }
    }
    if (i < DTParsex.production.length) {
        if (parser(pStack,s,i)) {
        // After a successful parse the goal's tree sits in entry 0. Entry 1 can hold the lookahead
        // token read to finish the match, such as the id 9 end entry that scanner creates. An
        // entry at position 2 means input was read beyond that, and it is where the error is
        // reported.
        if (pStack.more(2)) {
        throw new DTException(1, pStack.at(2)) ;
        }
        pNode = pStack.at(0) ;
        // varseq has been advanced once per parameter marker by productions 1020 and 3290, so a
        // statement with two markers passes 2 to the using list.
        if (useList != null) {
            useList.set(pStack.varseq) ;
        } else if (pStack.varseq > 0) {
            // parameter markers are only allowed when a using list is supplied
            throw new DTException(1,pNode) ;
        }
        } else {
        // No alternative of the goal matched, and the error points at the last entry on the stack.
        throw new DTException(1,pStack.at(pStack.count()-1)) ;
        }
    }
    // Null only when goal matched no table entry; every other outcome either returns the tree or
    // throws.
    return pNode ;

    }

    /**
     * Delegates to the Scan-based parser, so it has the same results and exceptions; session and
     * useList pass through unchanged.
     */
    public static Edge parser(DBSession session, DTUsing useList, String str, int goal)
    throws DTException { return(parser(session,useList,new ScanODBC(str),goal)) ; }

    /**
     * Tries to match the production whose first table entry is prod, starting at the current stack
     * position. It returns true only if some alternative matched every one of its entries. Tokens
     * are read lazily, so tokens scanned during a failed alternative stay on the stack and serve
     * as lookahead for the next alternative or for the caller.
     */
    static boolean parser(ParseStack pStack, Scan s, int prod)
    throws DTException {
    int select = 0 ;
    boolean nextProd ;
    // i only ever moves forward through the table, so the alternatives of production id must
    // follow one another in ascending select order, and each alternative's entries must be
    // contiguous.
    int tid, i = prod, count, id = DTParsex.production[prod].id ;

    // try each alternative (select) of the production until one matches completely
    do {
        // count is both the offset of the entry being matched and, on success, the number of
        // entries matched. It restarts at 0 for each alternative because the entries from a failed
        // attempt are still on the stack and are matched again from the start.
        count = 0 ;
        select++ ;
        // Skips whatever remains of the alternative that just failed. Once select passes the last
        // alternative, i lands on another production's entry, the for condition below is false at
        // once, count stays 0 and the do loop ends with failure.
        while (id == DTParsex.production[i].id && select != DTParsex.production[i].select) { i++ ; }
        // nextProd stays true while entry i belongs to the current alternative. If the loop runs
        // off the end of the alternative, every entry matched and nextProd becomes false, which
        // ends the do loop with success. A mismatch leaves by break with nextProd still true, so
        // the next alternative is tried.
        for (; nextProd = (id == DTParsex.production[i].id && select == DTParsex.production[i].select); i++) {
        // A token is scanned only when no entry exists yet at offset count, so each token is read
        // once and reused by later attempts.
        if (!pStack.more(count)) { scanner(pStack,s) ; }
        tid = DTParsex.production[i].tid ;
        // The labelled block lets a type 3 entry leave before the id comparison at its end; every
        // other type reaches that comparison.
        matched: {
            switch (DTParsex.production[i].type) {
            case 1 : {
            // nested production, parsed once
            int sub = tid ;
            tid = DTParsex.production[sub].id ;
            // Skips the nested call in two cases: a reference to this same production at offset 0,
            // which would recurse forever without reading input, and an entry that already carries
            // the wanted id from an earlier attempt. Either way the id check below decides, so a
            // left-recursive entry matches only when entry 0 has already been reduced to this
            // production.
            if ((tid == id && count <= 0) || tid == pStack.at(count).id) break ;
            // The value returned by jump(count) is handed back to set once the nested parse ends,
            // bracketing the nested parse at offset count. The nested result is not tested here;
            // the id check below decides whether it matched.
            int ord = pStack.jump(count) ;
            // The boolean result is ignored here; on failure the entry at count keeps another id
            // and the check at the end of the block rejects it.
            parser(pStack,s,sub) ;
            pStack.set(ord) ;
            break ;
            }
            case 2 : {
            // nested production, parsed repeatedly
            int sub = tid ;
            tid = DTParsex.production[sub].id ;
            if ((tid == id && count <= 0) || tid == pStack.at(count).id) break ;
            int ord = pStack.jump(count) ;
            while (parser(pStack,s,sub)) ;
            pStack.set(ord) ;
            break ;
            }
            case 3 :
            // always matches
            break matched ;
            // Any other type is a terminal, compared directly against the token id at offset
            // count.
            default :
            break ;
            }
            // This plain break leaves the for loop rather than the labelled block, because the
            // switch has already closed. count is not advanced for the entry that failed.
            if (tid != pStack.at(count).id) break ;
        }
        count++ ;
        }
    } while (nextProd) ;
    // semantics sees the matched entries at offsets 0 to count-1 before reduce collapses them.
    // Relabelling entry 0 with id afterwards is what lets a caller's id check and the
    // left-recursion test above recognise the reduced result.
    if (count > 0) {
        semantics(pStack, id, select, count) ; pStack.reduce(count) ;
        pStack.at(0).id = id ;
    }
    return(count > 0) ;

    }

    /**
     * Pulls one token from the scanner and pushes it. When the scanner returns null, an id 9 entry
     * is built at the scanner's current line and column, so end of input becomes a token the
     * grammar can match. Tokens with id 4 or id 8 are rejected here before they reach the stack.
     */
    public static void scanner(ParseStack pStack, Scan s)
    throws DTException {
    EdgeParse curNode = s.token() ;

    if (curNode == null) {
        curNode = new EdgeParse(9,null,s.line(),s.col(),5) ;
    } else if (curNode.id == 4) {
        // Which code is thrown depends on op: 11 gives code 6, any other op gives code 2.
        throw new DTException(curNode.op == 11 ? 6 : 2, curNode) ;
    } else if (curNode.id == 8) {
        throw new DTException(7, curNode) ;
    }
    pStack.pushEdge(curNode) ;

    }

    // builds the parse tree for a reduced production
    static void semantics(ParseStack pStack, int prod, int select, int count)
    throws DTException {
    // prod is the reduced production id, select the alternative number starting at 1, and count
    // the number of matched entries at offsets 0 to count-1. Negative offsets, as in cases 530,
    // 640 and 1484, reach entries to the left of this production. Each case rebuilds its entries
    // so that entry 0 holds the result, and later lines often rename the Node a helper has left in
    // entry 0's obj.
    EdgeParse pRoot = null ;
    int i, ctyp = 0 ;
    String cstr = null ;
    Node pNode = null ;

    // Case labels that share one body stand for productions that need the same rewrite; the first
    // group needs none, and its entries stay as they are.
    switch (prod) {
    case 200:
    case 201:
    case 209:
    case 210:
    case 355:
    case 750:
    case 845:
    case 865:
    case 910:
    case 1180:
    case 1617:
    case 1628:
    case 1629:
    case 1725:
    case 1940:
    case 1942:
    case 2015:
    case 2330:
    case 3120:
        break ;
    case 202:
        cstr = "declare" ;
        // Select 1 folds entry 2 into the node of entry 1 and shifts it down to entry 0, where it
        // is renamed; the other alternative wraps entry 0 alone under the same name.
        if (select == 1) {
        stuffedge(pStack,1,0,2) ;
        pStack.shift(1) ;
        ((Node)pStack.at(0).obj).name = cstr ;
        } else {
        unaryop(pStack,cstr,0,0) ;
        }
        break ;
    case 203:
        if (select == 1) {
        pStack.shift(3) ;
        } else {
        // The second alternative has nothing to wrap, so an id 8 entry is put in entry 0 first; id
        // 8 entries also fill empty edges in cases 400, 610 and 1800.
        pStack.set(new EdgeParse(8,null,0),0) ;
        stuffedge(pStack,0,0,0) ;
        }
        break ;
    case 204:
        if (select == 1) {
        stuffedge(pStack,1,0,2) ;
        pStack.move(1) ;
        }
        unaryop(pStack,"using",0,0) ;
        break ;
    case 205:
        pStack.move(2) ;
        ((Node)pStack.at(0).obj).name = "order" ;
        break ;
    case 207:
    case 230:
    case 280:
    case 420:
    case 720:
    case 740:
    case 960:
    case 1380:
    case 1482:
    case 1486:
    case 1760:
    case 2050:
    case 2075:
    case 2360:
        // Shared list rule: the last argument is 1 for select 1 and 0 otherwise, the same
        // convention as case 1635's loop, which passes 0 for the first item and 1 for each later
        // one. Cases 630, 2310, 3100 and 3360 follow the same pattern.
        stuffedge(pStack,0,count-1,(select == 1) ? 1 : 0) ;
        break ;
    case 208:
        if (select == 1) {
        unaryop(pStack,"desc",1,0) ;
        pStack.move(1) ;
        }
        break ;
    case 211:
        if (select == 1) {
        // merge set operations of the same kind into one node
        Node left = (Node)pStack.at(0).obj ;
        Node right = (Node)pStack.at(2).obj ;
        String oper = (String)pStack.at(1).obj ;
        boolean same = left.name.equals(oper) ;
        if (right.name.equals(oper)) {
            if (same) {
            // Both sides use the operator, so their edges are concatenated into one node: a left
            // node with 2 edges and a right node with 3 gives 5, left edges at 0 and 1, right
            // edges at 2 to 4.
            Edge[] uedge = new Edge[right.edge.length + left.edge.length] ;
            for (i = 0; i < left.edge.length; i++) {
                uedge[i] = left.edge[i] ;
            }
            for (i = 0; i < right.edge.length; i++) {
                uedge[left.edge.length + i] = right.edge[i] ;
            }
            left.edge = uedge ;
            } else {
            stuffedge(pStack,2,0,2) ;
            pStack.shift(2) ;
            }
        } else if (same) {
            stuffedge(pStack,0,2,1) ;
        } else {
            binaryop(pStack,null,0,0,2) ;
        }
        ((Node)pStack.at(0).obj).name = oper ;
        }
        break ;
    case 212:
        pStack.at(0).obj = (select == 1) ? "unionall" : "union" ;
        break ;
    case 213:
        if (select == 1) { pStack.shift(1) ; }
        break ;
    case 215:
    case 500:
        selectmake(pStack,count-1) ;
        break ;
    case 216:
        if (select == 1) {
        // The flag set by case 220, 1 for its first alternative and 0 otherwise, is carried into
        // entry 1 before move, so it survives with the select node. Without that alternative the
        // flag is cleared.
        pStack.at(1).flag = pStack.at(0).flag ;
        } else {
        pStack.at(0).flag = 0 ;
        }
        pStack.move(count-1) ;
        ((Node)pStack.at(0).obj).name = "select" ;
        break ;
    case 220:
        pStack.at(0).flag = (select == 1) ? 1 : 0 ;
        break ;
    case 225:
        if (select == 1) {
        pStack.at(0).op = 7 ;
        // An entry with op 7 and obj "'" is the marker that case 850 select 8 tests when it turns
        // count over that entry into countall; cases 240 and 515 build the same marker.
        pStack.at(0).obj = "'" ;
        stuffedge(pStack,0,0,0) ;
        }
        break ;
    case 240:
        switch (select) {
        case 1:
        pStack.at(2).op = 7 ;
        pStack.at(2).obj = "'" ;
        binaryop(pStack,"qual",0,0,2) ;
        break ;
        case 2:
        binaryop(pStack,"name",0,2,0) ;
        break ;
        case 3:
        case 4:
        binaryop(pStack,"name",0,0,count-1) ;
        break ;
        }
        break ;
    case 250:
        if (select == 1) {
        stuffedge(pStack,1,0,2) ;
        pStack.shift(1) ;
        pStack.at(0).flag = 1 ;
        } else {
        pStack.at(0).flag = 0 ;
        }
        break ;
    case 260:
        if (select == 1) {
        stuffedge(pStack,1,0,2) ;
        pStack.move(1) ;
        }
        unaryop(pStack,"from",0,0) ;
        break ;
    case 270:
        pStack.move(1) ;
        ((Node)pStack.at(0).obj).name = "from" ;
        break ;
    case 285:
        pStack.at(0).flag = (select == 1) ? 1 : 0 ;
        break ;
    case 290:
        switch (select) {
        case 1:
        // Entry count-4 carries the flag from production 285, which is 1 for its first alternative
        // and selects outerjoinleft. The join condition at count-1 is then appended to the join
        // node.
        binaryop(pStack,(pStack.at(count-4).flag > 0) ? "outerjoinleft" : "outerjoinright",0,count-5,count-3) ;
        stuffedge(pStack,0,count-1,1) ;
        break ;
        case 2:
        binaryop(pStack,"alias",0,0,1) ;
        break ;
        }
        break ;
    case 295:
        if (select == 2) { pStack.move(1) ; }
        break ;
    case 300:
        unaryop(pStack,"where",0,1) ;
        break ;
    case 310:
        if (select == 1) {
        binaryop(pStack,"orf",1,0,2) ;
        pStack.move(1) ;
        }
        break ;
    case 320:
        if (select == 1) {
        binaryop(pStack,"andf",1,0,2) ;
        pStack.move(1) ;
        }
        break ;
    case 330:
        if (count > 1) { unaryop(pStack,0,1) ; }
        break ;
    case 340:
        switch (select) {
        case 1:
        pStack.move(1) ;
        break ;
        case 3:
        unaryop(pStack,"exists",0,2) ;
        break ;
        case 4:
        // A non-null obj in entry 1 marks an optional prefix, the same null-means-absent
        // convention that cases 540 to 580 set up. Without it only the inner predicate is moved
        // down.
        if (pStack.at(1).obj != null) { unaryop(pStack,1,3) ; pStack.move(1) ; }
        else pStack.move(3) ;
        break ;
        case 5:
        // between: x >= low and x <= high
        pNode = under(pStack,0) ;
        binaryop(pStack,">=",2,0,2) ;
        // The left operand is used in both comparisons, so entry 0 is replaced by its copy()
        // before the second binaryop builds the upper bound.
        pStack.set((EdgeParse)pStack.at(0).copy(),0) ;
        binaryop(pStack,"<=",4,0,4);
        binaryop(pStack,"andf",0,2,4) ;
        if (pNode != null) { pNode.edge[1] = pStack.at(0).copy() ; pStack.at(0).obj = pNode ; }
        if (pStack.at(1).obj != null) { unaryop(pStack,1,0) ; pStack.move(1) ; }
        break ;
        case 6:
        binaryop(pStack,"elike",0,0,2) ;
        // Entry 4 is appended as a further edge of the elike node built from entries 0 and 2.
        stuffedge(pStack,0,4,1) ;
        if (pStack.at(1).obj != null) { unaryop(pStack,1,0) ; pStack.move(1) ; }
        break ;
        case 7:
        binaryop(pStack,"like",0,0,2) ;
        if (pStack.at(1).obj != null) { unaryop(pStack,1,0) ; pStack.move(1) ; }
        break ;
        case 8:
        binaryop(pStack,"inherits",0,0,2) ;
        if (pStack.at(1).obj != null) { unaryop(pStack,1,0) ; pStack.move(1) ; }
        break ;
        default:
        break ;
        }
        break ;
    case 350:
        switch (select) {
        case 1:
        binaryop(pStack,1,0,2) ;
        pStack.move(1) ;
        break ;
        case 2:
        unaryop(pStack,2,0) ;
        pStack.move(2) ;
        // A non-zero flag left in entry 0 after the move wraps the result in not.
        if (pStack.at(0).flag != 0) { unaryop(pStack,"not",0,0) ; }
        break ;
        case 3:
        // negated comparison operator for the quantified subquery
        switch (pStack.at(1).flag) {
            case 1 : cstr = "<>" ; break ;
            case 2 : cstr = "<=" ; break ;
            case 3 : cstr = ">=" ; break ;
            case 4 : cstr = "=" ; break ;
            case 5 : cstr = "<" ; break ;
            case 6 : cstr = ">" ; break ;
        }
        whereSelect(pStack,0,cstr,4,"exists") ;
        unaryop(pStack,"not",0,0) ;
        break ;
        case 4:
        whereSelect(pStack,0,(String)pStack.at(1).obj,4,"exists") ;
        break ;
        }
        break ;
    case 360:
    case 370:
    case 390:
    case 810:
    case 830:
    case 870:
    case 1515:
    case 1525:
        // Alternative 1 appends entry 1 to the group node; alternatives 2 and 3 rebuild its edges
        // as two, with an id 8 placeholder second or a new "by" node first, so the group node ends
        // up with two edges in either case.
        pStack.at(0).flag = select ;
        break ;
    case 380:
        pStack.move(count-1) ;
        pStack.at(0).flag = (select == 1) ? 1 : 0 ;
        break ;
    case 400:
        unaryop(pStack,"group",0,0) ;
        pNode = (Node)pStack.at(0).obj ;
        switch (select) {
        case 1:
        stuffedge(pStack,0,1,1) ;
        break ;
        case 2:
        pRoot = (EdgeParse)pNode.edge[0] ;
        pNode.edge = new Edge[2] ;
        pNode.edge[0] = pRoot ;
        pNode.edge[1] = new EdgeParse(8,null,0) ;
        break ;
        case 3:
        pRoot = (EdgeParse)pNode.edge[0] ;
        pNode.edge = new Edge[2] ;
        pNode.edge[1] = pRoot ;
        pNode.edge[0] = new EdgeParse(4,new Node("by",new Edge[0]),0) ;
        break ;
        default:
        break ;
        }
        break ;
    case 410:
        pStack.move(2) ;
        ((Node)pStack.at(0).obj).name = "seq" ;
        break ;
    case 430:
        pStack.move(1) ;
        break ;
    case 510:
        unaryop(pStack,"select",0,count-1) ;
        break ;
    case 515:
        switch (select) {
        case 1:
        pStack.at(0).op = 7 ;
        pStack.at(0).obj = "'" ;
        stuffedge(pStack,0,0,0) ;
        break ;
        case 2:
        pStack.at(2).op = 7 ;
        pStack.at(2).obj = "'" ;
        binaryop(pStack,"qual",0,0,2) ;
        break ;
        case 3:
        binaryop(pStack,"name",0,2,0) ;
        break ;
        case 4:
        case 5:
        binaryop(pStack,"name",0,0,count-1) ;
        break ;
        }
        pStack.at(0).flag = 0 ;
        break ;
    case 520:
        if (select == 2) {
        // Offset -3 reaches the entry left of this production, which is compared with "=" against
        // the subquery inside an exists test.
        whereSelect(pStack,-3,"=",0,"exists") ;
        }
        break ;
    case 530:
        if (select == 1) {
        // When an earlier item left an under node in entry 0, shown by a positive flag, its inner
        // condition at edge 1 is taken out so the new comparison can join it in an orf. The
        // wrapper is put back at the end of the case.
        if (pStack.at(0).flag > 0) {
            pNode = (Node)pStack.at(0).obj ;
            pStack.at(0).obj = pNode.edge[1].obj ;
        }
        // Entry -3, the operand left of the list, is replaced by Edge.copy of itself before the
        // next comparison, so that comparison gets its own copy of the operand.
        pStack.at(-3).obj = Edge.copy(pStack.at(-3)) ;
        } else {
        pNode = under(pStack,-3) ;
        pStack.at(0).flag = (pNode == null) ? 0 : 1 ;
        }
        binaryop(pStack,"=",count-1,-3,count-1) ;
        if (select == 1) {
        // The new comparison at entry 0 and the earlier conditions at entry 2 become the two edges
        // of an orf node, so each further list item adds one more orf level.
        Edge[] uedge = new Edge[2] ;
        uedge[0] = pStack.at(0).copy() ;
        uedge[1] = pStack.at(2) ;
        pStack.at(0).obj = new Node("orf",uedge) ;
        pStack.at(0).op = 4 ;
        }
        if (pStack.at(0).flag > 0) {
        pNode.edge[1] = pStack.at(0).copy() ;
        pStack.at(0).obj = pNode ;
        }
        break ;
    case 540:
    case 550:
    case 560:
    case 580:
        if (select != 1) { pStack.at(0).obj = null ; }
        break ;
    case 570:
        if (select == 1) {
        // unary minus applied to a literal
        if (pStack.at(0).flag == 2) {
            Value val = (Value)pStack.at(1).obj ;
            switch (val.getType() & ~0xf) {
            case -128 :
            case -112 : {
                ValueDateTime dateTime = ValueDateTime.getDateTime(val) ;
                if (dateTime != null) { dateTime.negate(); }
                break ;
            }
            case 16 :
                val = new ValueDescr(val.getType(),new Long(-val.toLong().longValue())) ;
                break ;
            case 32 :
                val = new ValueDescr(val.getType(),new Double(-val.toDouble().doubleValue())) ;
                break ;
            case 48 :
                val = new ValueDescr((byte)34,new Double(-val.toDouble().doubleValue())) ;
                break ;
            }
            pStack.at(1).obj = val ;
        }
        pStack.shift(1) ;
        }
        break ;
    case 600:
        if (select == 1) {
        stuffedge(pStack,1,0,2) ;
        // Entry 0's node holds a node whose first item is replaced by entry 1, after entry 1's
        // node takes over that item's first edge.
        Edge[] sedge = ((Node)((Node)pStack.at(0).obj).edge[0].obj).edge ;
        Node target = (Node)pStack.at(1).obj ;
        Node first = (Node)sedge[0].obj ;
        target.edge[0] = first.edge[0] ;
        sedge[0] = pStack.at(1) ;
        }
        unaryop(pStack,"using",0,0) ;
        unaryop(pStack,"output",0,0) ;
        break ;
    case 610:
        switch (select) {
        case 1:
        // Each alternative attaches different clause entries to the node in entry 3; alternative 3
        // has no clause, so an id 8 entry is put in entry 2 first.
        stuffedge(pStack,5,3,2) ;
        break ;
        case 2:
        stuffedge(pStack,3,3,0) ;
        break ;
        case 3:
        pStack.set(new EdgeParse(8,null,0),2) ;
        stuffedge(pStack,3,2,2) ;
        break ;
        }
        stuffedge(pStack,count-1,1,2) ;
        pStack.shift(count-1) ;
        ((Node)pStack.at(0).obj).name = "update" ;
        break ;
    case 620:
        if (select == 1) {
        binaryop(pStack,"alias",0,0,1) ;
        }
        unaryop(pStack,"from",0,0) ;
        unaryop(pStack,"select",0,0) ;
        pStack.at(0).flag = 0 ;
        break ;
    case 630:
    case 3360:
        stuffedge(pStack,0,count-1,(select == 1) ? 1 : 0) ;
        pStack.at(0).flag = 1 ; break ;
    case 640:
        i = -2 ;
        // Walks left two entries at a time past entries whose flag is set, the flag case 630 sets
        // to 1: if entry -2 has flag 1 and entry -4 has flag 0, i ends at -4 and entry 0 is
        // appended there.
        while (pStack.at(i).flag > 0) { i -= 2 ; }
        stuffedge(pStack,i,0,1) ;
        pStack.move(2) ;
        break ;
    case 650:
        if (select == 2) {
        unaryop(pStack,"from",0,0) ;
        } else {
        stuffedge(pStack,1,0,2) ;
        pStack.move(1) ;
        pNode = (Node)pStack.at(0).obj ;
        }
        unaryop(pStack,"delete",0,0) ;
        unaryop(pStack,"using",0,0) ;
        unaryop(pStack,"output",0,0) ;
        break ;
    case 660:
        pStack.move(2) ;
        break ;
    case 700:
        if (select == 1) {
        stuffedge(pStack,2,0,2) ;
        pStack.shift(2) ;
        ((Node)pStack.at(0).obj).name = "select" ;
        }
        stuffedge(pStack,count-1,0,2) ;
        pStack.move(count-1) ;
        unaryop(pStack,"using",0,0) ;
        unaryop(pStack,"output",0,0) ;
        break ;
    case 710:
        unaryop(pStack,"from",0,2) ;
        break ;
    case 730:
        if (select == 1) {
        pStack.move(2) ;
        ((Node)pStack.at(0).obj).name = "insert1" ;
        } else {
        unaryop(pStack,"insert2",0,0) ;
        }
        break ;
    case 760:
        // Alternatives 1 and 3 give 2, alternative 2 gives 4, and any other gives 0; the value
        // becomes both the Long in entry 0 and its flag.
        ctyp = 0 ;
        switch (select) {
        case 1:
        case 3:
        ctyp = 2 ;
        break ;
        case 2:
        ctyp = 4 ;
        break ;
        }
        pStack.set(new EdgeParse(2,new Long(ctyp),prod),0) ;
        pStack.at(0).flag = ctyp ;
        break ;
    case 800:
    case 1490:
        if (select == 1) {
        binaryop(pStack,"concat",1,0,2) ;
        pStack.move(1) ;
        }
        break ;
    case 805:
    case 820:
        if (count > 1) {
        binaryop(pStack,1,0,2) ;
        pStack.move(1) ;
        }
        break ;
    case 840:
        if (count > 1) {
        unaryop(pStack,0,1) ;
        // Entry 1 is replaced by a constant 0 of type 20 and attached to the node built from entry
        // 0.
        pStack.set(new EdgeParse(1,new ValueDescr((byte)20,new Long(0L)),0),1) ;
        stuffedge(pStack,0,1,2) ;
        }
        break ;
    case 850:
        switch (select) {
        case 4: {
            Edge arg = pStack.at(1) ;
            Node minus ;
            // This alternative needs entry 1 to be a node named "-". Its two operands are added to
            // entry 3's node, renamed diff, right operand first, and entry 3's node becomes the
            // result. Any other argument raises code 1.
            if (arg.op == 4 && (minus = (Node)arg.obj).name.equals("-")) {
            Node diff ;
            pStack.at(0).obj = diff = (Node)pStack.at(3).obj ;
            diff.name = "diff" ;
            stuffedge(diff,minus.edge[1],2) ;
            stuffedge(diff,minus.edge[0],2) ;
            pStack.at(0).op = 4 ;
            break ;
            }
            throw new DTException(1, arg) ;
        }
        case 5:
            unaryop(pStack,"seq",0,1) ;
            binaryop(pStack,"method",0,0,4) ;
            stuffedge(pStack,0,6,1) ;
            pNode = (Node)pStack.at(count-1).obj ;
            // Walks down first edges while a node has more than two edges, to reach the innermost
            // node of the chain in entry count-1. The method node in entry 0 is attached there,
            // and the chain becomes the result.
            while (pNode.edge.length > 2) {
            pNode = (Node)pNode.edge[0].obj ;
            }
            stuffedge(pNode,pStack.at(0),2) ;
            pStack.move(count-1) ;
            break ;
        case 6:
            unaryop(pStack,"seq",0,1) ;
            binaryop(pStack,"method",0,0,4) ;
            stuffedge(pStack,0,6,1) ;
            break ;
        case 7:
            pStack.move(1) ;
            break ;
        case 8: {
            Edge arg ;
            // count over the op 7 "'" marker becomes a countall node with no edges.
            if (((String)pStack.at(0).obj).equals("count") && (arg = pStack.at(2)).op == 7
                && ((String)arg.obj).equals("'")) {
            pStack.at(0).op = 4 ;
            pStack.at(0).obj = new Node("countall",new Edge[0]) ;
            break ;
            }
            // distinct has no effect on max and min
            if ((((String)pStack.at(0).obj).equals("max") || ((String)pStack.at(0).obj).equals("min"))
                && pStack.at(2).op == 4 && ((Node)pStack.at(2).obj).name.equals("distinct")) {
            // The argument of max or min is taken out of its distinct node, since distinct does
            // not change their result.
            pStack.set((EdgeParse)((Node)pStack.at(2).obj).edge[0],2) ;
            }
            unaryop(pStack,0,2) ;
            break ;
        }
        case 9:
            unaryop(pStack,"value",0,1) ;
            break ;
        }
        break ;
    case 855: {
        // prec starts at 66 and only alternatives 6 to 8 change it. For example, select 7 gives
        // ctyp 22 and prec 98, and ctyp 22 or 23 adds a fourth edge holding 0, so that node has
        // four edges.
        int prec = 66 ;
        switch (select) {
        case 1:
        case 2:
        ctyp = 11 ;
        break ;
        case 3:
        ctyp = 12 ;
        break ;
        case 4:
        ctyp = 13 ;
        break ;
        case 5:
        ctyp = 14 ;
        break ;
        case 6:
        ctyp = 21 ;
        prec = 81 ;
        break ;
        case 7:
        ctyp = 22 ;
        prec = 98 ;
        break ;
        case 8:
        ctyp = 23 ;
        prec = 114 ;
        break ;
        }
        Edge[] uedge ;
        if (ctyp != 22 && ctyp != 23) {
        uedge = new Edge[3] ;
        } else {
        uedge = new Edge[4] ;
        uedge[3] = new Edge(1,new ValueDescr((byte)18,new Long(0L))) ;
        }
        uedge[0] = new Edge(1,new ValueDescr((byte)18,new Long(ctyp))) ;
        uedge[1] = pStack.at(0).copy() ;
        uedge[2] = new Edge(1,new ValueDescr((byte)17,new Long(prec))) ;
        pStack.at(0).op = 4 ;
        pStack.at(0).obj = new Node("sys_value",uedge) ;
        break ;
    }
    case 860:
        if (select == 4 || select == 5) {
        pNode = (Node)pStack.at(count-1).obj ;
        // Alternatives 4 and 5 make a date-time literal from the text in entry count-2, using the
        // type, the scale from missing with default 2, and the Long in edge 2 of the node in entry
        // count-1. A null result raises code 31.
        DTSystem.typeConvert(DTCatalog.typeLookup(pNode.edge[0].obj),pNode.edge,0) ;
        ValueDateTime dateTime = ValueDateTime.newDateTime(pStack.getSession(),
                ((Value)pStack.at(count-2).obj).toString(),DTCatalog.typeLookup((String)pNode.edge[0].obj),
                missing(pNode.edge[1],2),((Value)pNode.edge[2].obj).toLong().intValue()) ;
        if (dateTime == null) { throw new DTException(31, pStack.at(count-2)) ; }
        pStack.at(0).obj = dateTime ;
        pStack.at(0).op = 1 ;
        // Alternative 4 with flag 2 in entry 1, the same sign flag that case 570 reads, negates
        // the literal it has just built.
        if (select == 4 && pStack.at(1).flag == 2) {
            ValueDateTime negTime = ValueDateTime.getDateTime((Value)pStack.at(0).obj) ;
            if (negTime != null) { negTime.negate() ; }
        }
        }
        break ;
    case 880:
        switch (select) {
        case 1:
        pStack.set(new EdgeParse(7,"'",prod),0) ;
        break ;
        case 3:
        if (pStack.at(0).flag > 0) {
            unaryop(pStack,"distinct",0,1) ;
        }
        break ;
        }
        break ;
    case 885:
        switch (select) {
        case 1:
        pNode = (Node)pStack.at(0).obj ;
        // Each alternative yields the qualifier text that is prefixed with "interval " at the end:
        // if edge 0 holds "year", alternative 1 gives "interval year to month"; alternatives 5, 7
        // and 9 join two fields with " to " and take the second field's edge 2.
        cstr = (String)pNode.edge[0].obj + " to month" ;
        break ;
        case 2:
        case 6:
        case 8:
        case 10:
        cstr = (String)((Node)pStack.at(0).obj).edge[0].obj ;
        break ;
        case 3:
        case 4:
        case 11:
        case 12:
        case 13: {
        EdgeParse len ;
        // Length comes from entry 1 or 2, or defaults to 2. The second argument is entry 4 when
        // present, else null for selects up to 4, else 6.
        if (select == 3) {
            len = pStack.at(1) ;
        } else if (count > 2) {
            len = pStack.at(2) ;
        } else {
            len = new EdgeParse(1,new ValueDescr((byte)20,new Long(2L)),0) ;
        }
        typeop(pStack,len,(count > 4) ? pStack.at(4)
                : (select <= 4) ? null : new EdgeParse(1,new ValueDescr((byte)20,new Long(6L)),0)) ;
        cstr = (String)((Node)pStack.at(0).obj).edge[0].obj ;
        break ;
        }
        case 5:
        case 7:
        case 9: {
        pNode = (Node)pStack.at(0).obj ;
        Node last = (Node)pStack.at(2).obj ;
        pNode.edge[2] = last.edge[2] ;
        cstr = (String)pNode.edge[0].obj + " to " + (String)last.edge[0].obj ;
        break ;
        }
        }
        ((Node)pStack.at(0).obj).edge[0].obj = "interval " + cstr ;
        break ;
    case 890:
        pStack.shift(1) ;
        break ;
    case 891:
    case 892:
    case 893:
    case 894:
        // Defaults used when no value is written: a length of 2 here and 6 for case 895's second
        // argument.
        typeop(pStack,(select == 1) ? pStack.at(1) : new EdgeParse(1,new ValueDescr((byte)20,new Long(2L)),0),null) ;
        break ;
    case 895:
        typeop(pStack,null,(select == 1) ? pStack.at(1) : new EdgeParse(1,new ValueDescr((byte)20,new Long(6L)),0)) ;
        break ;
    case 896:
    case 897:
        if (select == 1) {
        typeop(pStack,null,null) ;
        }
        break ;
    case 900:
        if (select == 1) {
        binaryop(pStack,"qual",0,0,2) ;
        }
        break ;
    case 920:
        if (select == 1) {
        binaryop(pStack,"auth",0,0,2) ;
        }
        break ;
    case 950:
        if (select == 1) {
        pStack.move(3) ;
        stuffedge(pStack,1,0,2) ;
        pStack.shift(1) ;
        ((Node)pStack.at(0).obj).name = "assign" ;
        }
        unaryop(pStack,"view",0,0) ;
        break ;
    case 970:
        if (select == 1) { stuffedge(pStack,2,1,2) ; }
        pStack.move(count-1) ;
        break ;
    case 975:
        // Select 3 stores 0 and the others 1, in a type 20 constant that becomes part of the check
        // node.
        pStack.set(new EdgeParse(1,new ValueDescr((byte)20,new Long((select == 3) ? 0 : 1)),0),0) ;
        unaryop(pStack,"check",count-1,0) ;
        pStack.move(count-1) ;
        break ;
    case 980: {
        // Alternative 1 uses type 81; otherwise the keyword in entry 0 picks 97 for "time" and 113
        // for anything else. A text that newDateTime rejects with null raises code 31.
        if (select == 1) {
        ctyp = 81 ;
        } else if ("time".equals(pStack.at(0).obj)) {
        ctyp = 97 ;
        } else {
        ctyp = 113 ;
        }
        ValueDateTime dateTime = ValueDateTime.newDateTime(pStack.getSession(),((Value)pStack.at(1).obj).toString(),
                (byte)ctyp,0,-1) ;
        if (dateTime == null) { throw new DTException(31, pStack.at(0)) ; }
        pStack.at(0).obj = dateTime ; pStack.at(0).op = 1 ;
        break ;
    }
    case 1020:
        // Pre-increment numbers markers from 1 in the order they are reduced; the top-level parser
        // reads the final count from varseq.
        pStack.set(new EdgeParse(1,new ValueDescr((byte)19,new Long(++pStack.varseq)),0),0) ;
        unaryop(pStack,"var",0,0) ;
        if (select == 1) {
        stuffedge(pStack,1,0,2) ;
        pStack.move(1) ;
        ((Node)pStack.at(0).obj).name = "cast" ;
        }
        break ;
    case 1370:
        stuffedge(pStack,4,2,2) ;
        pStack.move(4) ;
        ((Node)pStack.at(0).obj).name = "coalesce" ;
        break ;
    case 1430:
        stuffedge(pStack,4,2,2) ;
        pStack.move(4) ;
        ((Node)pStack.at(0).obj).name = "cast" ;
        break ;
    case 1440:
        // Entry 2's flag, which comes from the interval field productions, becomes a type 20
        // constant before the node is built from entries 0, 4 and 2.
        pStack.set(new EdgeParse(1,new ValueDescr((byte)20,new Long(pStack.at(2).flag)),0),2) ;
        binaryop(pStack,0,4,2) ;
        break ;
    case 1450:
        switch (select) {
        case 1:
        // Alternatives map to flags 1, 2, 3, 5, 6, 7, 9 and 10 in turn; cases 350 and 1440 read
        // these flags.
        pStack.at(0).flag = 1 ;
        break ;
        case 2:
        pStack.at(0).flag = 2 ;
        break ;
        case 3:
        pStack.at(0).flag = 3 ;
        break ;
        case 4:
        pStack.at(0).flag = 5 ;
        break ;
        case 5:
        pStack.at(0).flag = 6 ;
        break ;
        case 6:
        pStack.at(0).flag = 7 ;
        break ;
        case 7:
        pStack.at(0).flag = 9 ;
        break ;
        case 8:
        pStack.at(0).flag = 10 ;
        break ;
        }
        break ;
    case 1470:
        pNode = (Node)pStack.at(1).obj ;
        // A case expression whose entry 1 is an under node is built on that node's second edge,
        // and at the end it is wrapped back inside the under node.
        if (pNode.name.equals("under")) {
        pStack.set((EdgeParse)pNode.edge[1],1) ;
        } else {
        pNode = null ;
        }
        unaryop(pStack,"case",0,1) ;
        if (select == 1) {
        stuffedge(pStack,0,3,1) ;
        } else {
        // Alternative 2 puts a Long 2 in entry 1 so the case node gets a second edge like
        // alternative 1's entry 3.
        pStack.set(new EdgeParse(2,new Long(2L),prod),1) ;
        stuffedge(pStack,0,1,1) ;
        }
        if (pNode != null) {
        pNode.edge[1] = pStack.at(0) ;
        pStack.set(new EdgeParse(4,pNode,0),0) ;
        }
        break ;
    case 1480:
        ((Node)pStack.at(count-1).obj).name = "seq" ;
        if (select == 1) {
        // An under node in entry 0 takes entry 1 as its second edge instead of being replaced by
        // it.
        if (pStack.at(0).op == 4 && (pNode = (Node)pStack.at(0).obj).name.equals("under")) {
            pNode.edge[1] = pStack.at(1) ;
        } else {
            pStack.move(1) ;
        }
        }
        break ;
    case 1481:
        pNode = under(pStack,0) ;
        if (pNode != null) { pStack.set(new EdgeParse(4,pNode,0),0) ; }
        pStack.at(0).flag = 1 ;
        break ;
    case 1484: {
        EdgeParse eNode1 ;
        // Uses entry -1 when its flag is set, else entry -2; an under node there is unwrapped to
        // its third edge. A copy of that operand is compared with "=" against entry 1 to build
        // each branch's condition.
        if (pStack.at(-1).flag == 0) {
        eNode1 = pStack.at(-2) ;
        } else {
        eNode1 = pStack.at(-1) ;
        }
        if (eNode1.op == 4 && (pNode = (Node)eNode1.obj).name.equals("under")) {
        eNode1 = (EdgeParse)pNode.edge[2] ;
        }
        Edge[] uedge = new Edge[2] ;
        uedge[0] = eNode1.copy() ;
        uedge[1] = pStack.at(1) ;
        pStack.set(new EdgeParse(4,new Node("=",uedge),0),1) ;
        binaryop(pStack,"seq",0,1,3) ;
        pStack.at(0).flag = 0 ;
        break ;
    }
    case 1488:
        binaryop(pStack,"seq",0,1,3) ;
        break ;
    case 1500:
        if (select == 2) {
        unaryop(pStack,0,2) ;
        } else {
        pStack.shift(2) ;
        }
        break ;
    case 1510:
        if (select == 1) {
        binaryop(pStack,"substrlen",0,0,2) ;
        stuffedge(pStack,0,4,1) ;
        } else {
        binaryop(pStack,"substr",0,0,2) ;
        }
        break ;
    case 1520:
        switch (select) {
        case 1:
        binaryop(pStack,0,1,3) ;
        break ;
        case 2:
        unaryop(pStack,0,2) ;
        stuffedge((Node)pStack.at(0).obj,new Edge(1,new ValueDescr((byte)66," ")),2) ;
        break ;
        case 3:
        binaryop(pStack,"both",0,0,2) ;
        break ;
        case 4:
        unaryop(pStack,"both",0,0) ;
        stuffedge((Node)pStack.at(0).obj,new Edge(1,new ValueDescr((byte)66," ")),2) ;
        break ;
        }
        break ;
    case 1550:
        if (select == 1) {
        binaryop(pStack,0,2,4) ;
        } else {
        unaryop(pStack,0,2) ;
        }
        break ;
    case 1560:
        pStack.at(0).obj = (select == 3) ? "octlen" : "charlen" ;
        break ;
    case 1600: {
        Edge[] uedge = new Edge[2] ;
        uedge[0] = pStack.at(0).copy() ;
        // Edge 1 holds entry 1's column, or -1 when the stack has one entry only.
        uedge[1] = new EdgeParse(1,new ValueDescr((byte)20,new Long((pStack.count() > 1) ?
                pStack.at(1).col : -1)),0) ;
        pStack.at(0).obj = new Node("ddl",uedge) ;
        pStack.at(0).op = 4 ;
        break ;
    }
    case 1601:
        stuffedge(pStack,3,2,2) ;
        pStack.shift(3) ;
        ((Node)pStack.at(0).obj).name = "createtable" ;
        break ;
    case 1603:
        cstr = (pStack.at(0).flag > 0) ? "createunique" : "createindex" ;
        binaryop(pStack,cstr,0,3,4) ;
        stuffedge(pStack,0,1,2) ;
        break ;
    case 1604:
        unaryop(pStack,"reindex",0,1) ;
        break ;
    case 1605:
        unaryop(pStack,"dropindex",0,2) ;
        break ;
    case 1606:
        binaryop(pStack,"dropfk",0,3,4) ;
        break ;
    case 1607:
        unaryop(pStack,"droptable",0,2) ;
        if (select == 1) {
        stuffedge(pStack,0,3,1) ;
        }
        break ;
    case 1608:
    case 1610:
        throw new DTException(10, pStack.at(0)) ;
    case 1609: {
        // view text positions: end column, then start column
        long maxv = (pStack.count() > 4) ? pStack.at(4).col : pStack.at(3).col+6 ;
        pStack.set(new EdgeParse(1,new ValueDescr((byte)19, new Long(maxv)),0),0) ;
        stuffedge(pStack,3,0,2) ;
        pStack.set(new EdgeParse(1,new ValueDescr((byte)19, new Long(pStack.at(2).col)),0),0) ;
        stuffedge(pStack,3,0,2) ;
        stuffedge(pStack,3,2,2) ;
        pStack.shift(3) ;
        ((Node)pStack.at(0).obj).name = "createview" ;
        break ;
    }
    case 1611:
        unaryop(pStack,"dropview",0,2) ;
        if (select == 1) { stuffedge(pStack,0,3,1) ; }
        break ;
    case 1612:
    case 1613:
        pStack.shift(1) ;
        break ;
    case 1614:
        if (count > 2) {
        stuffedge(pStack,0,count-1,1) ;
        }
        if (select == 1 || select == 3) {
        stuffedge(pStack,0,2,1) ;
        }
        break ;
    case 1615:
        unaryop(pStack,"dropclass",0,2) ;
        if (select == 1) {
        stuffedge(pStack,0,3,1) ;
        }
        break ;
    case 1618:
        // select 1 gives 0, select 2 gives 1, and so on.
        pStack.set(new EdgeParse(1,new ValueDescr((byte)20,new Long(select-1)),0),0) ;
        break ;
    case 1619:
        unaryop(pStack,"alterpassword",0,3) ;
        break ;
    case 1621:
        unaryop(pStack,"dropuser",0,2) ;
        break ;
    case 1624:
        binaryop(pStack,"createclass",0,2,4) ;
        break ;
    case 1630:
        switch (select) {
        case 1:
        stuffedge(pStack,1,0,2) ;
        pStack.shift(1) ;
        break ;
        case 2:
        unaryop(pStack,null,0,0) ;
        break ;
        case 3:
        // Alternative 3 adds a default constant 16384; case 2400 attaches the same value to a fk
        // node.
        stuffedge((Node)pStack.at(0).obj,new Edge(1,new ValueDescr((byte)19,new Long(16384L))),2) ;
        break ;
        }
        break ;
    case 1635:
        for (i = 0; i < count; i++) {
        // Each entry's flag becomes a type 19 constant before it is collected; the first uses 0
        // and the rest 1.
        pStack.set(new EdgeParse(1,new ValueDescr((byte)19,new Long(pStack.at(i).flag)),0),i) ;
        stuffedge(pStack,0,i,(i > 0) ? 1 : 0) ;
        }
        break ;
    case 1640:
        i = 0 ;
        switch (select) {
        case 1:
        // Each alternative stores a single constant, with 0 when none applies; 49152 equals 32768
        // plus 16384, the two other values used here and in cases 1630 and 2400.
        i = 49152 ;
        break ;
        case 2:
        i = 65536 ;
        break ;
        case 3:
        i = 32768 ;
        break ;
        }
        pStack.set(new EdgeParse(1,new ValueDescr((byte)19,new Long(i)),0),0) ;
        break ;
    case 1660:
        switch (pStack.at(2).flag) {
        // Entry 2's flag maps to the one stored in entry 0: 1 to 16, 2 to 32, and both 3 and 4 to
        // 48. Case 1670 uses the same scheme with 2, 4, 6 and 6.
        case 1 : pStack.at(0).flag = 16 ; break ;
        case 2 : pStack.at(0).flag = 32 ; break ;
        case 3 : pStack.at(0).flag = 48 ; break ;
        case 4 : pStack.at(0).flag = 48 ; break ;
        }
        break ;
    case 1670:
        switch (pStack.at(2).flag) {
        case 1 : pStack.at(0).flag = 2 ; break ;
        case 2 : pStack.at(0).flag = 4 ; break ;
        case 3 : pStack.at(0).flag = 6 ; break ;
        case 4 : pStack.at(0).flag = 6 ; break ;
        }
        break ;
    case 1680:
        pStack.at(0).flag = select ;
        break ;
    case 1730:
        // Skipped only for alternative 2 when entry 0's flag is 0 and its name is not "date".
        // Otherwise typeop gets a length and scale: explicit values when four or more entries
        // matched, else a lone length in entry 1, else entry 0's flag as the default, as the 2000
        // to 2020 cases set it.
        if (select != 2 || pStack.at(0).flag != 0 || "date".equals(pStack.at(0).obj)) {
        EdgeParse len = null ;
        EdgeParse dec = null ;
        if (select >= 8 && select != 12) {
            switch (select) {
            case 8:
            case 10:
            // Alternatives 8 and 10 rename the type; 8 and 9 take the scale from entry 1, while 10
            // and above use entry 0's flag.
            pStack.at(0).obj = (String)pStack.at(0).obj + " with time zone" ;
            }
            dec = (select < 10) ? pStack.at(1) : new EdgeParse(1,new ValueDescr((byte)20,new Long(pStack.at(0).flag)),0) ;
        } else if (count >= 4) {
            len = pStack.at(2) ;
            if (count > 4) { dec = pStack.at(4) ; }
        } else {
            len = ((count == 2) && !"double".equals(pStack.at(0).obj)) ? pStack.at(1) :
                new EdgeParse(1,new ValueDescr((byte)20,new Long(pStack.at(0).flag)),0) ;
        }
        typeop(pStack,len,dec) ;
        }
        break ;
    case 1740:
        pStack.at(0).flag = (select == 1) ? 1 : 0 ;
        break ;
    case 1750:
    case 2300:
        pStack.shift(1) ;
        break ;
    case 1770:
        if (select == 1) {
        unaryop(pStack,"desc",1,0) ;
        pStack.shift(1) ;
        }
        break ;
    case 1800: {
        binaryop(pStack,"createuser",0,0,0) ;
        // Alternatives above 4 store group 0; others take entry 1's flag. Odd alternatives append
        // the last entry; even ones put an id 8 placeholder in edge 2.
        int cgroup = (select > 4) ? 0 : pStack.at(1).flag ;
        ((Node)pStack.at(0).obj).edge[1] = new EdgeParse(1,new ValueDescr((byte)19, new Long(cgroup)),0) ;
        if (select == 1 || select == 3 || select == 5 || select == 7) {
        stuffedge(pStack,0,count-1,1) ;
        } else {
        stuffedge(pStack,0,0,1) ;
        ((Node)pStack.at(0).obj).edge[2] = new EdgeParse(8,null,0) ;
        }
        if (select == 1 || select == 2) {
        stuffedge(pStack,0,2,1) ;
        }
        if (select == 5 || select == 6) {
        stuffedge(pStack,0,1,1) ;
        }
        break ;
    }
    case 1805:
    case 1810:
    case 1815:
    case 1855:
    case 1860:
        pStack.shift(count-1) ;
        break ;
    case 1820:
        pStack.shift(1) ;
        if (select == 1) {
        // Bit 0x100000 is set on top of the flag already in entry 0; case 1850 sets the same bit
        // for its second alternative.
        pStack.at(0).flag |= 0x100000 ;
        }
        break ;
    case 1825:
        if (select == 1) {
        pStack.at(0).flag |= pStack.at(2).flag ;
        }
        break ;
    case 1830:
        // privTab is indexed by select minus 1, so select 1 reads its first value.
        pStack.at(0).flag = privTab[select-1] ;
        break ;
    case 1840:
        unaryop(pStack,"dropuser",0,2) ;
        if (select == 1) {
        stuffedge(pStack,0,3,1) ;
        }
        break ;
    case 1850:
        if (select > 1) {
        i = pStack.at(2).flag ;
        if (select == 2) { i |= 0x100000 ; }
        pStack.set(new EdgeParse(1,new ValueDescr((byte)20,new Long(i)),0),2) ;
        }
        binaryop(pStack,"alteruser",0,0,2) ;
        if (select == 4) {
        stuffedge(pStack,0,2,1) ;
        }
        break ;
    case 1945:
        // Entry count-1's column is moved past its text: column 10 with "abc" becomes 13.
        pStack.at(count-1).col += ((String)pStack.at(count-1).obj).length() ;
        if (select == 1) {
        binaryop(pStack,"qual",1,0,1) ;
        pStack.move(1) ;
        }
        break ;
    case 2000:
        switch (select) {
        case 1:
        // Entry 0's flag and type name are what case 1730 reads when no length is written; for
        // example the int alternatives store 10.
        pStack.at(0).flag = 5 ;
        break ;
        case 2:
        case 3:
        pStack.at(0).flag = 10 ;
        pStack.at(0).obj = "int" ;
        break ;
        case 4:
        pStack.at(0).flag = 24 ;
        pStack.at(0).obj = "float" ;
        break ;
        case 5:
        pStack.at(0).flag = 0 ;
        break ;
        case 6:
        pStack.at(0).flag = 19 ;
        break ;
        case 7:
        pStack.at(0).flag = 3 ;
        break ;
        case 8:
        pStack.shift(1) ;
        pStack.at(0).flag = 0 ;
        break ;
        }
        break ;
    case 2005:
        switch (select) {
        case 1:
        pStack.at(0).flag = 0 ;
        break ;
        case 2:
        pStack.at(0).flag = 6 ;
        break ;
        }
        break ;
    case 2010:
        switch (select) {
        case 1:
        case 2:
        pStack.at(0).flag = 1 ;
        pStack.at(0).obj = "char" ;
        break ;
        case 3:
        pStack.at(0).flag = 24 ;
        break ;
        case 4:
        case 5:
        pStack.at(0).flag = 56 ;
        pStack.at(0).obj = "double" ;
        break ;
        }
        break ;
    case 2020:
        pStack.at(0).flag = 18 ;
        pStack.at(0).obj = "dec" ;
        break ;
    case 2025:
        pStack.at(0).obj = "character varying" ;
        break ;
    case 2030:
        binaryop(pStack,"grantprivilege",0,2,0) ;
        stuffedge(pStack,0,4,1) ;
        break ;
    case 2035:
        binaryop(pStack,"revokeprivilege",0,2,0) ;
        stuffedge(pStack,0,4,1) ;
        break ;
    case 2040:
        if (select == 1) {
        pStack.set(new EdgeParse(1,new ValueDescr((byte)66,"all"),0),0) ;
        stuffedge(pStack,0,0,0) ;
        }
        break ;
    case 2060:
        if (select == 1) {
        pStack.shift(2) ;
        ((Node)pStack.at(0).obj).name = "update" ;
        } else {
        pStack.set(new EdgeParse(1,new ValueDescr((byte)66,pStack.at(0).obj),0),0) ;
        }
        break ;
    case 2070:
    case 2100:
    case 2110:
        pStack.move(count-1) ;
        break ;
    case 2310: {
        Node anode = (Node)pStack.at(count-1).obj;
        // When the last entry is a node named "*", produced by case 2320, only its op 4 edges are
        // copied into the target node; other edges are dropped.
        if (anode.name.equals("*")) {
            Node nnode = (select == 1) ? (Node)pStack.at(0).obj : new Node(null,null);
            for (i = 0; i < anode.edge.length; i++) {
                if (anode.edge[i].op == 4) {
                    stuffedge(nnode,anode.edge[i].copy(),1) ;
                }
            }
            pStack.at(0).obj = nnode ;
        } else {
            stuffedge(pStack,0,count-1,((select == 1) ? 1 : 0)) ;
        }
        break ;
    }
    case 2320:
        switch (select) {
        case 1:
        case 2: {
        // The type node in entry 1 gets entry 0 and is renamed type. For alternative 1 the node in
        // entry 2 is renamed "*", its op 4 edges are attached to the column, and a non-node edge
        // sets other, stored as 1 or 0.
        Node tnode = (Node)pStack.at(1).obj ;
        stuffedge(pStack,tnode,0,2) ;
        tnode.name = "type" ;
        boolean other = false ;
        if (select == 1) {
            stuffedge(pStack,0,0,0) ;
            (pNode = (Node)pStack.at(2).obj).name = "*" ;
            for (i = 0; i < pNode.edge.length; i++) {
            if (pNode.edge[i].op == 4) {
                stuffedge(pStack,(Node)pNode.edge[i].obj,0,2) ;
            } else {
                other = true ;
            }
            }
        }
        pStack.set(new EdgeParse(1,new ValueDescr((byte)19,new Long(other ? 1 : 0)),0),0) ;
        stuffedge(pStack,tnode,0,1) ;
        if (select == 1) {
            stuffedge(pStack,pNode,1,2) ;
        }
        pStack.move(count-1) ;
        break ;
        }
        case 3:
        unaryop(pStack,"pk",0,1) ;
        break ;
        case 4:
        unaryop(pStack,"sk",0,1) ;
        break ;
        case 5:
        stuffedge(pStack,2,1,2) ;
        pStack.move(2) ;
        break ;
        case 6:
        unaryop(pStack,"check",0,0) ;
        break ;
        }
        break ;
    case 2370:
        switch (select) {
        case 2:
        emptyop(pStack,"pk",0) ;
        break ;
        case 3:
        emptyop(pStack,"sk",0) ;
        break ;
        case 5:
        unaryop(pStack,"check",0,0) ;
        break ;
        }
        break ;
    case 2380:
        pStack.shift(2) ;
        break ;
    case 2400:
        if (select == 1) {
        stuffedge(pStack,1,0,2) ;
        pStack.shift(1) ;
        ((Node)pStack.at(0).obj).name = "fk" ;
        } else {
        unaryop(pStack,"fk",0,0) ;
        stuffedge((Node)pStack.at(0).obj,new Edge(1,new ValueDescr((byte)19,new Long(16384L))),1) ;
        }
        break ;
    case 2410:
        if (select == 1) {
        stuffedge(pStack,3,1,2) ;
        pStack.shift(3) ;
        ((Node)pStack.at(0).obj).name = "" ;
        } else {
        pStack.shift(1) ;
        }
        break ;
    case 3000:
        ((Node)pStack.at(0).obj).name = "program" ;
        break ;
    case 3100:
        stuffedge(pStack,0,count-1,(select == 1) ? 1 : 0);
        if (select != 1) {
        ((Node)pStack.at(0).obj).name = "seq" ;
        }
        break ;
    case 3140:
        if (select >= 3) {
        emptyop(pStack,(String)pStack.at(0).obj,0) ;
        unaryop(pStack,"sql",0,0) ;
        }
        break ;
    case 3160:
        unaryop(pStack,"sql",0,0) ;
        break ;
    case 3260:
        if (select == 1) {
        stuffedge(pStack,3,1,1) ;
        }
        pStack.shift(count-1) ;
        unaryop(pStack,"sql",0,0) ;
        break ;
    case 3270:
        switch (select) {
        case 1:
        ((Node)pStack.at(2).obj).name = "seq" ;
        stuffedge(pStack,0,2,1) ;
        break ;
        case 2:
        stuffedge((Node)pStack.at(0).obj,new Edge(4,new Node("seq",new Edge[0])),1) ;
        break ;
        }
        break ;
    case 3280:
        if (count > 3) {
        // Entries 2 to count-2 are joined into one qual name before the call node is built from
        // entries 0 and count-1.
        coalesce(pStack,"qual",2,count-2) ;
        }
        binaryop(pStack,"call",0,0,count-1) ;
        break ;
    case 3290:
        pStack.set(new EdgeParse(1,new ValueDescr((byte)19,new Long(++pStack.varseq)),0),0) ;
        unaryop(pStack,"var",0,0) ;
        break ;
    case 3300:
        switch (select) {
        case 1:
        case 3:
        case 6:
        case 9:
            // Alternatives split by how many entries surround the name: the longer forms gather
            // entries 2 to count-5 into one qual name, build a method node, and attach it under
            // the chain's innermost node as in case 850 select 5.
            if (count > 7) {
            coalesce(pStack,"qual",2,count-5) ;
            }
            binaryop(pStack,"method",0,0,count-4) ;
            stuffedge(pStack,0,count-2,1) ;
            pNode = (Node)pStack.at(count-1).obj ;
            while (pNode.edge.length > 2) {
            pNode = (Node)pNode.edge[0].obj ;
            }
            stuffedge(pNode,pStack.at(0),2) ;
            pStack.move(count-1) ;
            break ;
        case 2:
        case 4:
        case 7:
        case 10:
            if (count > 6) {
            coalesce(pStack,"qual",2,count-4) ;
            }
            binaryop(pStack,"method",0,0,count-3) ;
            stuffedge(pStack,0,count-1,1) ;
            break ;
        case 5:
        case 8:
        case 11:
            coalesce(pStack,"qual",2,count) ;
            break ;
        }
        break ;
    case 3310:
        if (select == 1) {
        emptyop(pStack,"seq",0) ;
        } else {
        ((Node)pStack.at(0).obj).name = "seq" ;
        }
        break ;
    case 3320:
        if (select == 1) {
        stuffedge(pStack,1,0,2) ;
        pStack.move(1) ;
        }
        break ;
    case 3330:
        binaryop(pStack,"method",0,1,3) ;
        break ;
    case 3340:
        binaryop(pStack,"new",0,1,3) ;
        stuffedge(pStack,0,1,1) ;
        break ;
    case 3370: {
        Edge[] sedge = ((Node)pStack.at(0).obj).edge ;
        // Entry 1 takes the first edge's op and obj from entry 0's node. It is appended to entry
        // -2, or to entry -4 when entry -2's flag is set.
        pStack.at(1).op = sedge[0].op ;
        pStack.at(1).obj = sedge[0].obj ;
        i = -2 ;
        if (pStack.at(-2).flag > 0) { i = -4 ; }
        stuffedge(pStack,i,1,1) ;
        stuffedge(pStack,0,2,1) ;
        unaryop(pStack,"evaluate",0,0) ;
        break ;
    }
    case 3380:
        if (count > 3) {
        coalesce(pStack,"qual",2,count-2) ;
        }
        binaryop(pStack,"evalmethod",0,0,count-1) ;
        break ;
    case 3390:
        if (count > 1) {
        coalesce(pStack,"qual",2,count) ;
        }
        break ;
    default:
        // Any production id without a case replaces entry 0 with an id 9 entry holding "PROD".
        pStack.set(new EdgeParse(9,"PROD",9),0) ;
    }

    }

}
