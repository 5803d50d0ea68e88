/*
 * Describes one rule as an id plus input and output entries. Each entry is either a field name or
 * a nested ExtRuleInfo, so rules can form a tree. A record rule keeps a single list, and both
 * directions read and write that list.
 */
package jex.web.sys.plugin.extension;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ExtRuleInfo {
   /**
    * May be null; toString then prints it as "null" through String.valueOf.
    */
   private String _strId = null;
   private List<Object> _listInputRule = new LinkedList<Object>();
   private List<Object> _listOutRule = new LinkedList<Object>();
   //是否为循环结构
   private boolean _bRec = false;

   public ExtRuleInfo(String id, boolean rec) {
      _strId = id;
      _bRec = rec;
   }

   public String getId() {
      return _strId;
   }

   public void add(String field, boolean in) {
      // For a record the in flag is ignored, so every entry lands in the input list.
      if (in || isRecord()) {
         _listInputRule.add(field);
      }
      else {
         _listOutRule.add(field);
      }
   }

   public void add(ExtRuleInfo info, boolean in) {
      if (in || isRecord()) {
         _listInputRule.add(info);
      }
      else {
         _listOutRule.add(info);
      }
   }

   /**
    * Follows the same routing as add, so a record returns the input list whichever direction is
    * asked.
    */
   public Iterator<Object> getIterator(boolean in) {
      if (in || isRecord()) {
         return _listInputRule.iterator();
      }
      else {
         return _listOutRule.iterator();
      }
   }

   public boolean isRecord() {
      return _bRec;
   }

   /**
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      // For a record with id "a" and input [x], this gives "a[x]".
      if (isRecord()) {
         return new StringBuilder(String.valueOf(getId())).append(_listInputRule).toString();
      }
      // With id "a", input [x] and output [y], this gives "a@IN[x] OUT[y]"; an empty list drops
      // its whole part.
      return new StringBuilder(String.valueOf(getId()))
         .append(_listInputRule.size() > 0 ? new StringBuilder(
            "@IN").append(_listInputRule).toString() : "")
         .append(_listOutRule.size() > 0 ? new StringBuilder(
            " OUT").append(_listOutRule).toString() : "").toString();
   }
}
