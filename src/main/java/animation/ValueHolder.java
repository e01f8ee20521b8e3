/*
 * Base for animated properties. It holds a start value, a flag for whether that value was set
 * explicitly, a name, a minimum visible change and a type that starts at 0, and leaves reading and
 * writing to subclasses.
 */
package animation;

public abstract class ValueHolder {

    public float value;
    public boolean startValueSet = false;
    public String propertyName; //属性名字
    public float valueThreshold; //最小可识别值
    public int propertyType;

    public ValueHolder(String propertyName, float minVisibleChange) {
        this.propertyName = propertyName;
        valueThreshold = minVisibleChange;
        propertyType = 0;
    }


    public ValueHolder setStartValue(float startValue) {
        value = startValue;
        startValueSet = true;
        return this;
    }

    public abstract float getValue(Object representation);

    public abstract void setValue(Object representation, float value);

    public void applyValue(Object representation, float fraction) { // 属性对象，动画比
        // No interpolation happens here; the fraction itself becomes the stored value.
        setValue(representation, fraction);
    }

    // 初始化起始值
    public abstract void initStartValue(Object targetObj);

    //未设置起始值时从目标读取
    public void ensureStartValue(Object targetObj) {
        if (!startValueSet) {
            value = getValue(targetObj);
        }
    }
}
