/*
 * Dialog button handler that only dismisses its dialog; the context argument is not kept.
 */
package app.player.ui;

import android.content.Context;
import android.content.DialogInterface;

public class NoButtonListener implements DialogInterface.OnClickListener
{
    public NoButtonListener(Context context)
    {
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
