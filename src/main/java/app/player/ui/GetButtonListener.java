package app.player.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/** Opens the app store's page of the pro version of this app. */
public class GetButtonListener implements DialogInterface.OnClickListener
{
    private final Context context;

    public GetButtonListener(Context context)
    {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName() + ".pro")));
    }
}
