/*
 * Posts an empty message with code 0 to the controller's focusHandler, so the work runs on that
 * handler's thread, not the timer's.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import java.util.TimerTask;

class FocusRequestTask extends TimerTask {
   final ShopSearchAndExhibitionController controller;

   FocusRequestTask(ShopSearchAndExhibitionController controller) {
      this.controller = controller;
   }

   @Override
   public void run() {
      this.controller.focusHandler.sendEmptyMessage(0);
   }
}
