/*
 * Callback for a wheel's selection moving from oldValue to newValue.
 */
package wheel;

import com.syveria.bluclock.customView.wheelview.WheelView;

public interface WheelItemListener {

   public void onItemSelected(WheelView wheelView,int oldValue,int newValue);

}
