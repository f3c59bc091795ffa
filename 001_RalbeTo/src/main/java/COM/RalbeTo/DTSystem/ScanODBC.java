/*
 * Rewrites ODBC escape clauses, written either in braces or in the vendor lead-in comment form,
 * into the native token stream while scanning. token() first drains a queue of replacement words
 * held by the current ParseODBC. Otherwise it reads a raw token and, on delimiters, opens a new
 * escape, advances the open escape's mode when its awaited delimiter arrives, or tracks
 * parenthesis depth. Escapes nest through the prior link, and parallel tables map each ODBC word
 * to native words by shared index. A malformed escape yields a "{" token and discards all escape
 * state.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.ValueDescr;

public class ScanODBC extends Scan {

   /**
    * Indexes into this table are the values held in ParseODBC.id and endId, which name the
    * delimiter an escape is waiting for; the DELIM constants give the same indexes.
    */
   static final String[] odbcdelim = { "{", "--*(", "}", "--*)", "(", ")",
                                       "," };
   static final int DELIMLBRACE = 0;
   static final int DELIMODBCLEAD = 1;
   static final int DELIMRBRACE = 2;
   static final int DELIMODBCTRAIL = 3;
   static final int DELIMLPAREN = 4;
   static final int DELIMRPAREN = 5;
   static final int DELIMCOMMA = 6;

   /**
    * Words that must follow "--*(" one by one before an escape body, so only the exact lead-in
    * "vendor(microsoft),product(odbc)" opens that form.
    */
   static final String[] odbcleadin = { "vendor", "(", "microsoft", ")", ",",
                                        "product", "(", "odbc", ")" };

   /**
    * Matched by index against firstsqlext: t, d and ts become time, date and timestamp, and both
    * "call" and "?" become execute; "oj" has no replacement and "fn" is handled by odbcfn.
    */
   static final String[] odbcext = { "oj", "fn", "escape", "t", "d", "ts",
                                     "call", "?" };
   static final int EXTOJ = 0;
   static final int EXTFN = 1;
   static final int EXTESCAPE = 2;
   static final int EXTT = 3;
   static final int EXTD = 4;
   static final int EXTTS = 5;
   static final int EXTCALL = 6;
   static final int EXTQMARK = 7;

   static final String[] firstsqlext = { "oj", "fn", "escape", "time", "date",
                                         "timestamp", "execute", "execute" };

   /**
    * Position equals the FN constant and the index of the native replacement in firstsqlfn.
    */
   static final String[] odbcfn = { 
      "convert", "ifnull", "year", "month", "day", "hour", "minute", "second",
      "timestampadd", "timestampdiff",
      "user", "database", "curdate", "curtime", "now",
      "concat", "lcase", "length", "locate", "ltrim", "rtrim", "substring",
      "ucase",
      "sqrt", "sin", "cos", "tan", "asin", "acos", "atan", "log", "ceiling",
      "floor", "abs", "atan2", "power" };
   static final int FNCAST = 0;
   static final int FNIFNULL = 1;
   static final int FNYEAR = 2;
   static final int FNMONTH = 3;
   static final int FNDAY = 4;
   static final int FNHOUR = 5;
   static final int FNMINUTE = 6;
   static final int FNSECOND = 7;
   static final int FNTIMESTAMPADD = 8;
   static final int FNTIMESTAMPDIFF = 9;
   static final int FNUSER = 10;
   static final int FNDATABASE = 11;
   static final int FNCURDATE = 12;
   static final int FNCURTIME = 13;
   static final int FNNOW = 14;
   static final int FNCONCAT = 15;
   static final int FNLCASE = 16;
   static final int FNLENGTH = 17;
   static final int FNLOCATE = 18;
   static final int FNLTRIM = 19;
   static final int FNRTRIM = 20;
   static final int FNSUBSTR = 21;
   static final int FNUCASE = 22;
   static final int FNSQRT = 23;
   static final int FNSIN = 24;
   static final int FNCOS = 25;
   static final int FNTAN = 26;
   static final int FNASIN = 27;
   static final int FNACOS = 28;
   static final int FNATAN = 29;
   static final int FNLOG = 30;
   static final int FNCEIL = 31;
   static final int FNFLOOR = 32;
   static final int FNABS = 33;
   static final int FNATAN2 = 34;
   static final int FNPOW = 35;

   /**
    * Entries starting with "$" are emitted as op 7 symbols with the "$" removed, so "$sqrt"
    * becomes sqrt; "+" and "-" are the operators placed between the timestampadd and timestampdiff
    * arguments.
    */
   static final String[] firstsqlfn = {
      "cast", "coalesce", "year", "month", "day", "hour", "minute", "second",
      "+", "-", "user", "database", "current_date", "current_time", "current_timestamp",
      "||", "lower", "char_length", "position", "leading", "trailing", "substring",
      "upper", "$sqrt", "$sin", "$cos", "$tan", "$asin", "$acos", "$atan",
      "$log", "$ceil", "$floor", "$abs", "$atan2", "$pow"
   };
      
   /**
    * sql_ type names mapped by index to the native type in firstsqlconvert, so several map to one
    * type, e.g. sql_real and sql_double both to float.
    */
   static final String[] odbcconvert = { "sql_char", "sql_numeric", 
                                         "sql_decimal", "sql_integer",
                                         "sql_smallint", "sql_float", 
                                         "sql_real", "sql_double", 
                                         "sql_varchar", "sql_longvarchar",
                                         "sql_bit", "sql_tinyint", 
                                         "sql_bigint","sql_date", 
                                         "sql_time", "sql_timestamp" };

   static final String[] firstsqlconvert = { "char", "dec", "dec", "int", "int",
                                             "float", "float", "float", "char",
                                             "char", "int", "int", "int", "date",
                                             "time", "timestamp" };
   
   /**
    * Position equals the DT constant and indexes dateprecision and firstsqldate, giving the
    * interval unit word and the precision written after it.
    */
   static final String[] odbcdate = { "sql_tsi_second", "sql_tsi_minute",
                                      "sql_tsi_hour", "sql_tsi_day",
                                      "sql_tsi_month", "sql_tsi_year" };

   static final int DTSECOND = 0;
   static final int DTMINUTE = 1;
   static final int DTHOUR = 2;
   static final int DTDAY = 3;
   static final int DTMONTH = 4;
   static final int DTYEAR = 5;
   
   static final String[] dateprecision = {"9","7","5","3","6","4" };
   
   static final String[] firstsqldate = {
     "second", "minute", "hour", "day", "month", "year"
   };

   /**
    * Innermost open escape, or null outside any escape; it holds the replacement queue (parse,
    * index), the awaited delimiter (id), the escape's closing delimiter saved while id waits for
    * an inner one (endId), the current mode, and the open parenthesis count (parens).
    */
   ParseODBC odbc;

   public ScanODBC(String line) {
      super(line);
      odbc = null;
   }

   /**
    * Joins each element's toString between braces with commas, e.g. two elements a and b give
    * "{a,b}"; a null array gives null.
    */
   private String arr(Object[] s) {
      if (s != null) {
         String ans = "{";
         for (int i = 0; i < s.length; i++) {
            if (i > 0) {
               ans += ",";
            }
            ans += s[i].toString();
         }
         return ans += "}";
      }
      return null;
   }

   /**
    * Consumes one token and returns its index in s, or -1 when it is not a word or not in s; the
    * token is consumed even on a miss.
    */
   protected int keyword(String[] s) {
      String str = symbol();
      return (str != null) ? search(s, str) : -1;
   }

   /**
    * Consumes one token and reports whether it is an op 7 or 9 word equal to token.
    */
   protected boolean scan(String token) {
      Edge e = super.token();
      return (e != null && (e.op == 7 || e.op == 9)
              && token.equals((String)e.obj) );
   }

   /**
    * Matches the words in order and stops at the first mismatch, leaving the tokens already read
    * consumed; an empty array matches at once.
    */
   protected boolean scan(String[] tokens) {
      int tt = 0;
      while (tt < tokens.length && scan(tokens[tt])) {
         tt++;
      }
      return (tt >= tokens.length);
   }

   /**
    * Linear, case-sensitive search for the first equal entry.
    */
   protected int search(String[] strs, String str) {
      int i = 0;
      while (i < strs.length &&
             !str.equals(strs[i]) ) {
         i++;
      }
      return  i < strs.length ? i : -1;
   }


   /**
    * Consumes one token and gives its text only for op 7 or 9 tokens.
    */
   protected String symbol() {
      Edge e = super.token();
      return (e == null || (e.op != 7 && e.op != 9)) ?
          null : (String)e.obj;
   }


   // Translates ODBC escape sequences into the equivalent native token stream.
   public EdgeParse token() {
      EdgeParse e;
      // Queued replacement words are returned before any raw token is read, and they bypass the
      // delimiter tracking below, so their parentheses never change parens.
      if (odbc != null && odbc.parse != null && odbc.index < odbc.parse.length) {
         String a = odbc.parse[odbc.index++];
         // The first character picks the token kind: a digit gives a numeric literal, a "$" a
         // symbol without the "$", and anything else must be a key of DTParsex.lexicalTable to
         // supply its id.
         char ch = a.charAt(0);
         if (Character.isDigit(ch) ) {
            e = new EdgeParse(1, new ValueDescr((byte) 18,
                new Long(a) ), line(), col(), 2);
         } else if (ch == '$') {
            e = new EdgeParse(7,
                  a.substring(1), line(), col(), 1);
         } else {
            e = new EdgeParse(9, a, line(), col(),
                              ((Integer) DTParsex.lexicalTable.get(a)).intValue());
         }
      } else {
         e = super.token();
         int id;
         if (e != null && e.id >= 9) {
            if ( (id = search(odbcdelim, (String)e.obj)) >= 0) {
               // The delimiter is the one this escape awaits and it sits outside any parenthesis
               // opened inside the escape, so the mode decides its replacement.
               if (odbc != null && odbc.id == id && odbc.parens == 0) {
                  switch (odbc.mode) {
                     // Mode 1 closes the escape and resumes the enclosing one, dropping the
                     // delimiter.
                     case 1:
                        odbc = odbc.prior;
                        break;
                     // Convert, at its comma: {fn convert(x, sql_integer)} becomes cast ( x as int
                     // ), the type keyword and ")" being read here.
                     case 2:
                        int convert;
                        if ( (convert = keyword(odbcconvert)) < 0 ||
                            ! scan(")") ) {
                           e = null;
                        } else {
                           odbc.index = 0;
                           odbc.parse = new String[3];
                           odbc.parse[0] = "as";
                           odbc.parse[1] = firstsqlconvert[convert];
                           odbc.parse[2] = ")";
                           odbc.id = odbc.endId;
                           odbc.mode = 1;
                        }
                        break;
                     // Concat, at its comma: the comma becomes "||" and the function's ")" is then
                     // awaited, so {fn concat(a,b)} becomes a || b without parentheses.
                     case 3:
                        odbc.id = 5;
                        odbc.mode = 4;
                        odbc.index = 0;
                        odbc.parse = new String[1];
                        odbc.parse[0] = "||";
                        break;
                     // The function's ")" is dropped and only the escape's close is awaited.
                     case 4:
                        odbc.id = odbc.endId;
                        odbc.mode = 1;
                        break;
                     // Substring: the first comma becomes "from" and the second "for", after which
                     // parens is raised so the function's ")" passes through as a normal
                     // parenthesis; {fn substring(s,2,3)} becomes substring ( s from 2 for 3 ).
                     case 5:
                        odbc.index = 0;
                        odbc.parse = new String[1];
                        odbc.parse[0] = "from";
                        odbc.mode = 6;
                        break;
                     case 6:
                        odbc.index = 0;
                        odbc.parens++;
                        odbc.parse = new String[1];
                        odbc.parse[0] = "for";
                        odbc.id = odbc.endId;
                        odbc.mode = 1;
                        break;
                     // Locate: the comma becomes "in", giving position ( a in b ) for {fn
                     // locate(a,b)}.
                     case 7:
                        odbc.index = 0;
                        odbc.parens++;
                        odbc.parse = new String[1];
                        odbc.parse[0] = "in";
                        odbc.id = odbc.endId;
                        odbc.mode = 1;
                        break;
                     // At the comma of timestampadd, the count is closed as an interval and "+"
                     // begins the timestamp; {fn timestampadd(sql_tsi_day,n,ts)} becomes ( cast (
                     // n as interval day ( 3 ) ) + ( ts ) ), and for seconds the count is first
                     // cast to int.
                     case 8:
                        odbc.index = 0;
                        int len;
                        if( odbc.op == FNTIMESTAMPADD ){
                          len = odbc.subop == 0 ? 12 : 9;
                          odbc.parse = new String[len];
                          odbc.parse[0] = "as";
                          if(odbc.subop == 0) {
                            odbc.parse[1] = "int";
                            odbc.parse[2] = ")";
                            odbc.parse[3] = "as";
                          }
                          odbc.parse[len - 8] = "interval";
                          odbc.parse[len - 7] = firstsqldate[odbc.subop];
                          odbc.parse[len - 6] = "(";
                          odbc.parse[len - 5] = dateprecision[odbc.subop];
                          odbc.parse[len - 4] = odbc.parse[len - 3] = ")";
                        } else {
                          // For timestampdiff the comma becomes ") - (", splitting the two
                          // timestamps.
                          len = 3;
                          odbc.parse = new String[len];
                          odbc.parse[0] = ")";
                        }
                        odbc.parse[len - 2] = firstsqlfn[odbc.op];
                        odbc.parse[len - 1] = "(";
                        odbc.id = 5;
                        odbc.mode = 9;
                        break;
                     // Emitted at the function's own ")", which is dropped.
                     // timestampdiff(sql_tsi_day,a,b) becomes ( 0 - cast ( ( ( a ) - ( b ) ) day (
                     // 3 ) as int ) ), the count of units by which b is later than a.
                     case 9:
                        odbc.index = 0;
                        if(odbc.op == FNTIMESTAMPADD) {
                           odbc.parse = new String[2];
                        } else {
                           odbc.parse = new String[10];
                           odbc.parse[8] = ")";
                           odbc.parse[1] = ")";
                           odbc.parse[2] = firstsqldate[odbc.subop];
                           odbc.parse[3] = "(";
                           odbc.parse[4] = dateprecision[odbc.subop];
                           odbc.parse[5] = ")";
                           odbc.parse[6] = "as";
                           odbc.parse[7] = "int";
                        }
                        odbc.parse[0] = ")";
                        odbc.parse[odbc.parse.length - 1] = ")";
                        odbc.id = odbc.endId;
                        odbc.mode = 1;
                        break;
                     // Math functions: with id 5 the function's ")" closes the cast and the call,
                     // giving math . sqrt ( cast ( x as double ) ); with id 6 the comma of atan2
                     // or pow starts a second cast and waits for ")", giving math . pow ( cast ( a
                     // as double ) , cast ( b as double ) ).
                     case 10:
                        odbc.index = 0;
                        if( odbc.id == 5 ) {
                           odbc.parse = new String[4];
                           odbc.parse[3] = ")";
                           odbc.id = odbc.endId;
                           odbc.mode = 1;
                        } else {
                           odbc.parse = new String[6];
                           odbc.parse[3] = ",";
                           odbc.parse[4] = "cast";
                           odbc.parse[5] = "(";
                           odbc.id = 5;
                        }
                        odbc.parse[0] = "as";
                        odbc.parse[1] = "double";
                        odbc.parse[2] = ")";
                        break;
                  }
                  // The delimiter itself is replaced by the next token; end of input with no open
                  // escape ends the stream, while end of input inside an escape falls through to
                  // the "{" token.
                  if (e != null && (e = token()) == null && odbc == null) {
                     return null;
                  }
               } else switch (id) {
                  // Opening delimiters push a new ParseODBC: "{" awaits "}", and the lead-in form
                  // awaits "--*)" once the lead-in words have matched.
                  case 0:
                  case 1:
                     odbc = new ParseODBC(odbc);
                     if (id == 0) {
                        odbc.id = 2;
                     } else if (scan(odbcleadin) ) {
                        odbc.id = 3;
                     } else {
                        e = null;
                     }
                     if (e != null) {
                        int ext;
                        // ss stays 1 unless the extension keyword is unknown.
                        int ss = 1;
                        switch (ext = keyword(odbcext) ) {
                           // oj emits nothing, so its body passes through unchanged until the
                           // close.
                           case 0:
                              break;
                           // escape, t, d and ts emit one native word, e.g. {d 'text'} becomes
                           // date 'text'.
                           case 2:
                           case 3:
                           case 4:
                           case 5:
                              odbc.parse = new String[1];
                              odbc.parse[0] = firstsqlext[ext];
                              break;
                           case 1:
                              // fn needs a known function name followed by "("; parens counts that
                              // "(" and each case below either keeps it, so the function's own ")"
                              // passes through, or removes it and takes over the parentheses
                              // itself.
                              if ( (odbc.op = keyword(odbcfn)) < 0 ||
                                  ! scan("(") ) {
                                 e = null;
                              } else {
                                 odbc.parens++;
                                 switch (odbc.op) {
                                    // Convert emits cast ( and waits for the comma, saving the
                                    // escape's close in endId.
                                    case 0:
                                       odbc.parens--;
                                       odbc.mode = 2;
                                       odbc.endId = odbc.id;
                                       odbc.id = 6;
                                       odbc.parse = new String[2];
                                       odbc.parse[0] = firstsqlfn[odbc.op];
                                       odbc.parse[1] = "(";
                                       break;
                                    // ifnull, lcase, length and ucase only rename, e.g. {fn
                                    // ucase(s)} becomes upper ( s ), their arguments and ")"
                                    // passing through.
                                    case 1:
                                    case 16:
                                    case 17:
                                    case 22:
                                       odbc.parse = new String[2];
                                       odbc.parse[0] = firstsqlfn[odbc.op];
                                       odbc.parse[1] = "(";
                                       break;
                                    // user, database, curdate, curtime and now need an immediate
                                    // ")" and emit one word, e.g. {fn curdate()} becomes
                                    // current_date.
                                    case 12:
                                    case 13:
                                    case 14:
                                    case 10:
                                    case 11:
                                       odbc.parens--;
                                       if(scan(")")) {
                                          odbc.parse = new String[1];
                                          odbc.parse[0] = firstsqlfn[odbc.op];
                                       }
                                       else {
                                          e = null;
                                       }
                                       break;
                                    // Concat emits nothing now and waits for its comma.
                                    case 15:
                                       odbc.parens--;
                                       odbc.mode = 3;
                                       odbc.endId = odbc.id;
                                       odbc.id = 6;
                                       break;
                                    // year to second become extract, e.g. {fn year(d)} becomes
                                    // extract ( year from d ).
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                       odbc.parse = new String[4];
                                       odbc.parse[0] = "extract";
                                       odbc.parse[1] = "(";
                                       odbc.parse[2] = firstsqlfn[odbc.op];
                                       odbc.parse[3] = "from";
                                       break;
                                    case 18:
                                       odbc.parens--;
                                       odbc.mode = 7;
                                       odbc.endId = odbc.id;
                                       odbc.id = 6;
                                       odbc.parse = new String[2];
                                       odbc.parse[0] = firstsqlfn[odbc.op];
                                       odbc.parse[1] = "(";
                                       break;
                                    case 21:
                                       odbc.parens--;
                                       odbc.mode = 5;
                                       odbc.endId = odbc.id;
                                       odbc.id = 6;
                                       odbc.parse = new String[2];
                                       odbc.parse[0] = firstsqlfn[odbc.op];
                                       odbc.parse[1] = "(";
                                       break;
                                    // ltrim and rtrim become trim ( leading from s ) and trim (
                                    // trailing from s ).
                                    case 19:
                                    case 20:
                                       odbc.parse = new String[4];
                                       odbc.parse[0] = "trim";
                                       odbc.parse[1] = "(";
                                       odbc.parse[2] = firstsqlfn[odbc.op];
                                       odbc.parse[3] = "from";
                                       break;
                                    // The unit keyword and its comma are read here; timestampadd
                                    // opens "( cast (", with an extra "cast (" for seconds, and
                                    // timestampdiff opens "( 0 - cast ( ( (", which the later
                                    // modes close.
                                    case 8:
                                    case 9:
                                       if((odbc.subop = keyword(odbcdate)) < 0 ||
                                          ! scan(",") ) {
                                         e = null;
                                       } else {
                                         odbc.parens--;
                                         odbc.mode = 8;
                                         odbc.endId = odbc.id;
                                         odbc.id = 6;
                                         if(odbc.op == FNTIMESTAMPADD) {
                                            odbc.parse = new String[odbc.subop == 0 ? 5 : 3];
                                            odbc.parse[0] = "(";
                                            odbc.parse[1] = "cast";
                                            odbc.parse[2] = "(";
                                            if(odbc.subop == 0) {
                                               odbc.parse[3] = "cast";
                                               odbc.parse[4] = "(";
                                            }
                                         } else {
                                            odbc.parse = new String[7];
                                            odbc.parse[0] = "(";
                                            odbc.parse[1] = "0";
                                            odbc.parse[2] = "-";
                                            odbc.parse[3] = "cast";
                                            odbc.parse[4] = "(";
                                            odbc.parse[5] = "(";
                                            odbc.parse[6] = "(";
                                         }
                                       }
                                       break;
                                    // Unary math functions wait for ")" and atan2 and pow for ",",
                                    // as set in id; mode 10 then adds the double casts.
                                    case 34:
                                    case 35:
                                    case 23:
                                    case 24:
                                    case 25:
                                    case 26:
                                    case 27:
                                    case 28:
                                    case 29:
                                    case 30:
                                    case 31:
                                    case 32:
                                       odbc.parens--;
                                       odbc.mode = 10;
                                       odbc.endId = odbc.id;
                                       odbc.id = odbc.op == FNATAN2 || odbc.op == FNPOW ? 6 : 5;
                                       odbc.parse = new String[6];
                                       odbc.parse[0] = "$math";
                                       odbc.parse[1] = ".";
                                       odbc.parse[2] = firstsqlfn[odbc.op];
                                       odbc.parse[3] = "(";
                                       odbc.parse[4] = "cast";
                                       odbc.parse[5] = "(";
                                       break;
                                    // abs only renames to math . abs ( and keeps its own ")".
                                    case 33:
                                       odbc.parse = new String[4];
                                       odbc.parse[0] = "$math";
                                       odbc.parse[1] = ".";
                                       odbc.parse[2] = firstsqlfn[odbc.op];
                                       odbc.parse[3] = "(";
                                       break;
                                 }
                              }
                              break;
                           // "?" must be followed by "=" and "call"; {? = call p(x)} becomes
                           // execute ? = p(x) and {call p(x)} becomes execute p(x).
                           case 6:
                           case 7:
                              if (ext != 6) {
                                 if (!scan("=") || !scan(odbcext[6])) {
                                    e = null;
                                    break;
                                 }
                              }
                              if (ext == 7) {
                                 odbc.parse = new String[3];
                                 odbc.parse[1] = "?";
                                 odbc.parse[2] = "=";
                              } else {
                                 odbc.parse = new String[1];
                              }
                              odbc.parse[0] = firstsqlext[ext];
                              break;
                           default:
                              e = null;
                              ss = 0;
                        }
                        if (ss != 0 && e != null && (e = token()) == null && odbc == null) {
                           return null;
                        }
                     }
                     break;
                  // A "(" inside an escape deepens parens so the awaited delimiter is not matched
                  // inside nested parentheses.
                  case 4:
                     if (odbc != null) {
                        odbc.parens++;
                     }
                     break;
                  // A ")" inside an escape with no open parenthesis is not the awaited one, so the
                  // escape is malformed.
                  case 5:
                     if (odbc != null) {
                        if (odbc.parens > 0) {
                           odbc.parens--;
                           break;
                        }
                        e = null;
                     }
                     break;
                  case 6:
                     break;
                  // A closing delimiter that no escape awaits, inside or outside an escape, is an
                  // error.
                  default:
                     e = null;
                     break;
               }
            }
            // Every failure ends here: a "{" token with id 9 is returned and the whole escape
            // chain, outer escapes included, is discarded.
            if (e == null) {
               e = new EdgeParse(9, "{", line(), col(),
                               9);
               odbc = null;
            }
         }
      }
      return e;
   }
}
