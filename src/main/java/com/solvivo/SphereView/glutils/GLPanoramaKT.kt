/*
 * Shows a panorama on a GLSurfaceView inside an inflated layout and turns gyroscope readings into
 * view angles for the Ball renderer. The constructor registers this view as the gyroscope
 * listener. Each event adds angular speed into running angles, wraps them in a Sensordt and posts
 * it to mhandler. The handler applies the change since the last message to the Ball's yAngle and
 * xAngle. setGLPanorama must run before gyroscope messages are handled, since the handler uses
 * mBall without a null check.
 */
package com.solvivo.SphereView.glutils

import android.content.Context
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.RelativeLayout

import com.solvivo.R

class GLPanoramaKT(context: Context):RelativeLayout(context),SensorEventListener {

    private lateinit var mGlSurfaceView: GLSurfaceView
    private var mPreviousX = 0f
    private var mPreviousY = 0f
    private var mSensorManager: SensorManager? = null
    private var mGyroscopeSensor: Sensor? = null
    /**
     * Running rotation about the sensor's x, y and z axes in radians, summed from every gyroscope
     * event since registration.
     */
    private val angle = FloatArray(3)
    /**
     * Sensor time of the last gyroscope event in nanoseconds; zero means no event has arrived yet.
     */
    private var timestamp = 0L
    private var predegrees = 0f //转动的角度
    private var mBall:Ball? = null


    init {
        LayoutInflater.from(context).inflate(R.layout.panoramalayout, this, true)
        mGlSurfaceView = this.findViewById<View>(R.id.mIViews) as GLSurfaceView
        // Requests an OpenGL ES 2.0 context; GLSurfaceView needs this before setRenderer is called
        // in setGLPanorama.
        mGlSurfaceView.setEGLContextClientVersion(2)
        // 陀螺仪传感器注册监听器
        mSensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        mGyroscopeSensor = mSensorManager!!.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        mSensorManager!!.registerListener(this, mGyroscopeSensor, SensorManager.SENSOR_DELAY_FASTEST)
    }



    fun loadImageTexture(image: Bitmap) {
        // Does nothing until setGLPanorama has created the Ball.
        if (mBall != null) {
            mBall!!.loadImageTexture(image)
        }
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (null == event) {
            return
        }

        if (event.sensor?.type == Sensor.TYPE_GYROSCOPE) {
            println("onSensorChanged->")
            // The first event only stores its timestamp, because no interval can be measured yet.
            if (timestamp != 0L) {
                // Converts nanoseconds to seconds: a gap of 20,000,000 ns gives dT = 0.02, so a
                // rate of 0.5 rad/s adds 0.01 rad.
                val dT = (event.timestamp - timestamp) * 0.000000001f
                // 角速度积分得到弧度，再转换为角度
                angle[0] += event.values[0] * dT
                angle[1] += event.values[1] * dT
                angle[2] += event.values[2] * dT
                val angle0 = Math.toDegrees(angle[0].toDouble())
                    .toFloat()
                val angle1 = Math.toDegrees(angle[1].toDouble())
                    .toFloat()
                val angle2 = Math.toDegrees(angle[2].toDouble())
                    .toFloat()
                val _sensordt = Sensordt()
                // The axes are swapped here: rotation about the device y axis feeds sensorX (the
                // horizontal turn), and rotation about x feeds sensorY.
                _sensordt.sensorX = angle1
                _sensordt.sensorY = angle0
                _sensordt.sensorZ = angle2
                val message = Message()
                message.what = 101
                message.obj = _sensordt
                mhandler.sendMessage(message)
            }
            timestamp = event.timestamp
        }

    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    fun setGLPanorama(image: Bitmap) {
        mBall = Ball(context, image)
        // GLSurfaceView accepts setRenderer only once, so this method can run only a single time
        // per view.
        mGlSurfaceView.setRenderer(mBall)

    }

    /**
     * Uses the Looper of the thread that constructs the view, so angle updates run on that thread.
     */
    private val mhandler: Handler = Handler(object : Handler.Callback {
          override fun handleMessage(msg: Message): Boolean {
              if (msg.what == 101) {
                  val _Sensordt = msg.obj as Sensordt
                  val sensorY = _Sensordt.sensorY
                  val sensorX = _Sensordt.sensorX

                  // Only the change since the previous message is applied. If sensorY goes from 10
                  // to 30, xAngle rises by 20 × 0.5 = 10. A sensorX change of 10 turns yAngle by
                  // 20.
                  val dy = sensorY - mPreviousY
                  val dx = sensorX - mPreviousX
                  mBall!!.yAngle =mBall!!.yAngle+ dx * 2.0f

                  mBall!!.xAngle =mBall!!.xAngle + dy * 0.5f
                  // Keeps the pitch within -50 to 50 degrees.
                  if (mBall!!.xAngle < -50f) {
                      mBall!!.xAngle = -50f
                  } else if (mBall!!.xAngle > 50f) {
                      mBall!!.xAngle = 50f
                  }
                  mPreviousY = sensorY
                  mPreviousX = sensorX
                  rotate()
              }
              return false
          }
      })

    private fun rotate() {
        val ra = RotateAnimation(predegrees, -mBall!!.yAngle,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f)
        ra.duration =200
        predegrees = -mBall!!.yAngle
    }


    inner class Sensordt {
        var sensorX = 0f
        var sensorY = 0f
        var sensorZ = 0f
    }
}
