package wheel;

/**
 * The simple Array wheel adapter
 * @param <T> the element type
 */
public class ArrayWheelAdapter <T> implements WheelAdapter {

    /**
     * Only toString() of each element is used, so any element type works for display.
     */
    private T[] items;
    private int defaultIndex;

    /**
     * Constructor
     * @param items the items
     * @param defaultIndex the default index items
     */
    public ArrayWheelAdapter(T[] items, int defaultIndex) {
        this.items = items;
        this.defaultIndex=defaultIndex;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }



    @Override
    public int getDefaultIndex() {
        return defaultIndex;
    }

    /**
     * Constructor
     * @param items the items
     */
    public ArrayWheelAdapter(T[] items) {
       // -1 marks that no default index was chosen.
       this(items,-1);
    }

    @Override
    public String getItem(int index) {

        // Out-of-range indexes return null instead of throwing.
        if (index >= 0 && index < items.length) {
            // pad single-digit numbers with a leading zero; other text is shown as it is
            if(items[index].toString().matches("\\d")){
                return "0"+items[index].toString();
            }else {
                return items[index].toString();
            }

        }

        return null;
    }
}
