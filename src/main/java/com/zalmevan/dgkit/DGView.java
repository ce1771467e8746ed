/*
 * A SurfaceView that adds nothing of its own: drawing goes through its holder, whose callbacks
 * report the surface being created, changed and destroyed.
 */
package com.zalmevan.dgkit;

import android.content.Context;
import android.view.SurfaceView;

//////////////////////////////////////////////////////////////////////////
// The game's view: the engine draws into its surface.
//////////////////////////////////////////////////////////////////////////
public class DGView extends SurfaceView
{
        public DGView( Context context )
        {
                super( context );
        }
}
