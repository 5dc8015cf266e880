package com.welbelia.common;

import android.opengl.GLSurfaceView;

import com.welbelia.engine.GSEngine;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The renderer of the game view. Other threads hand work and events to the game through the
 * threadSafeRaiseEvent calls; each frame first runs what is queued, in order, on the GL thread.
 */
public class GameRenderer implements GLSurfaceView.Renderer
{
	private Queue<Runnable> _events = new ConcurrentLinkedQueue<Runnable>();

	public void threadSafeRaiseEvent(Runnable runnable)
	{
		_events.offer(runnable);
	}

	/** Queues the event name, with the first count items of data, for the game. */
	public void threadSafeRaiseEvent(final String name, final String[] data, final int count)
	{
		threadSafeRaiseEvent(new Runnable() {
			public void run()
			{
				GSEngine.raiseEvent(name, data, count);
			}
		});
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		for (Runnable event; (event = _events.poll()) != null; )
			event.run();
	}
}
