/*
 * Activity that shows the pop_small layout and ignores every handler message it receives.
 */
package com.ixtebex.activity;

import android.os.Bundle;

import com.base.activity.CActivity;
import com.base.entity.CMessage;
import com.ixtebex.R;

public class BlankActivity extends CActivity
{
    @Override
    public void onHandlerMessage(CMessage cmsg)
    {

    }

    @Override
    protected void onCCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.pop_small);
    }
}
