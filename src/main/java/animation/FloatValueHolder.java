/*
 * Keeps an animated float in its own floatValue field, apart from the inherited start value, and
 * serves ValueHolder's untyped hooks by casting their argument to AnimationTarget. Reads and
 * writes ignore the target and touch only floatValue. initFloatFromTarget copies the target's
 * progress value into floatValue via applyValue and setValue. ensureFloatStart fills the inherited
 * start value if none was set and then writes it into the target's startValue.
 */
package animation;

public class FloatValueHolder extends ValueHolder {
    public float floatValue;// 当前浮点值

    public FloatValueHolder(float floatValue) {
        // Property name defaults to "floatValue"; the next constructor adds a minimum visible
        // change of 1.
        this("floatValue", floatValue);
    }

    public FloatValueHolder(String property, float floatValue) {
        this(property, floatValue, 1f);
    }

    public FloatValueHolder(String property, float floatValue, float minVisibleChange) {
        super(property, minVisibleChange);
        this.floatValue = floatValue;
    }

    @Override
    public float getValue(Object representation) {
        // A representation that is not an AnimationTarget throws ClassCastException here, as in
        // the other three overrides.
        return getFloatValue((AnimationTarget) representation);
    }

    @Override
    public void setValue(Object representation, float value) {
        setFloatValue(((AnimationTarget) representation), value);
    }

    @Override
    public void initStartValue(Object targetObj) {
        initFloatFromTarget(((AnimationTarget) targetObj));
    }

    @Override
    public void ensureStartValue(Object targetObj) {
        ensureFloatStart(((AnimationTarget) targetObj));
    }

    //获取属性源头值
    public float getFloatValue(AnimationTarget object) {
        return floatValue;
    }

    //保存浮点值
    public void setFloatValue(AnimationTarget object, float value) {
        floatValue = value;
    }

    //按目标进度设置值
    public void initFloatFromTarget(AnimationTarget animationTarget) {
        applyValue(animationTarget, animationTarget.progress.value);
    }

    public void ensureFloatStart(AnimationTarget animationTarget) {
        // 确保起始值，并写回目标
        super.ensureStartValue(animationTarget);
        // Runs after the base check, so a value from setStartValue is kept; otherwise value was
        // just read from floatValue.
        animationTarget.startValue.value = value;
    }

    @Override
    public String toString() {
        return "FloatValueHolder{" +
                "mValue=" + floatValue +
                ", mPropertyType=" + propertyType +
                ", mPropertyName=" + propertyName +
                ", mValueThreshold=" + valueThreshold +
                ", mIsStartValueSet=" + startValueSet +
                '}' + "@" + hashCode();
    }
}
