/*
 * Stand-in: the screens call the support library's dialog builder under an obfuscated name that
 * support library 28.0.0 does not hold. This class holds only the members they call and hands each
 * on to android.support.v7.app.AlertDialog.Builder.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    public static class a {

        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** The dialog may be cancelled with Back. */
        public a a() {
            builder.setCancelable(true);
            return this;
        }

        public a a(View view) {
            builder.setView(view);
            return this;
        }

        public a b(String message) {
            builder.setMessage(message);
            return this;
        }

        public a a(DialogInterface.OnClickListener positive) {
            builder.setPositiveButton(android.R.string.ok, positive);
            return this;
        }

        public a b(DialogInterface.OnClickListener negative) {
            builder.setNegativeButton(android.R.string.cancel, negative);
            return this;
        }

        public a a(DialogInterface.OnCancelListener cancel) {
            builder.setOnCancelListener(cancel);
            return this;
        }

        public AlertDialog b() {
            return builder.create();
        }
    }
}
