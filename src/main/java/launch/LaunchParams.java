/*
 * Carries six launch values (a Context, a name, a Bundle of extras, a tag, a Parcelable and an int
 * of flags) in one mutable object. The nested Builder collects the same six values through chained
 * setters, and build() hands them to the constructor in one step. Every field is public, so
 * callers can also read or overwrite values directly, and the object keeps the very Bundle and
 * Parcelable references it was given.
 */
package launch;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

public class LaunchParams {


    public Context context;

    public String name;

    public Bundle extras;

    public String tag;

    public Parcelable data;

    public int flags;

    public LaunchParams(Context context, String name, Bundle extras, String tag, Parcelable data, int flags) {
        this.context = context;
        this.name = name;
        this.extras = extras;

        this.tag = tag;
        this.data = data;

        this.flags = flags;
    }

    public Context getContext() {
        return context;
    }

    public int getFlags() {
        return flags;
    }

    public String getTag() {
        return tag;
    }

    public Parcelable getData() {
        return data;
    }

    /**
     * Fields never set stay at Java defaults, so build() with no setter calls yields null for the
     * five references and 0 for flags.
     */
    public static class Builder {
        public Context context;
        public String name;

        public Bundle extras;

        public String tag;

        public Parcelable data;

        public int flags;

        /**
         * Each call makes a new LaunchParams from the builder's current values, so one builder can
         * produce several objects that share the same Bundle and Parcelable instances.
         */
        public LaunchParams build() {
            return new LaunchParams(context, name, extras, tag, data, flags);
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setFlags(int flags) {
            this.flags = flags;
            return this;
        }



        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setData(Parcelable data) {
            this.data = data;
            return this;
        }
    }
}
