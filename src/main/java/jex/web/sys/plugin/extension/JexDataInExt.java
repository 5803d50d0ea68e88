/*
 * Input-side extension data, paired with JexDataOutExt so that reversing or copying keeps the
 * extension types and the same rule.
 */
package jex.web.sys.plugin.extension;

import jex.data.impl.svc.JexDataInSVC;
import jex.data.rule.RuleSVC;

public class JexDataInExt extends JexDataInSVC {
   private static final long serialVersionUID = -4211061235681179589L;

   public JexDataInExt(RuleSVC rule) {
      super(rule);
   }

   /**
    * Reversing yields the output counterpart over this rule, and JexDataOutExt reverses back here.
    */
   @Override
   protected JexDataOutExt createReverseDataImpl() {
      return new JexDataOutExt(_getRule());
   }

   @Override
   public JexDataInExt createNewData() {
      return new JexDataInExt(_getRule());
   }
}
