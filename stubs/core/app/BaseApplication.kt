// Stand-in for the app framework's base Application class: adds nothing to android.app.Application.
package core.app

import android.app.Application

open class BaseApplication : Application()
