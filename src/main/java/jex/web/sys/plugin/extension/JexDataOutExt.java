/*
 * Output-side counterpart of JexDataInExt; each builds its partner or a fresh copy from the same
 * RuleSVC.
 */
package jex.web.sys.plugin.extension;

import jex.data.impl.svc.JexDataOutSVC;
import jex.data.rule.RuleSVC;

public class JexDataOutExt extends JexDataOutSVC {
   private static final long serialVersionUID = 1L;

   public JexDataOutExt(RuleSVC rule) {
      super(rule);
   }

   /**
    * Reversing twice therefore returns an input object bound to the same rule.
    */
   @Override
   protected JexDataInExt createReverseDataImpl() {
      return new JexDataInExt(_getRule());
   }

   @Override
   public JexDataOutExt createNewData() {
      return new JexDataOutExt(_getRule());
   }
}
