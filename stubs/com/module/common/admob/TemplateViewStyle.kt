// Stand-in for the native-ad template style: carries no styling.
package com.module.common.admob

class TemplateViewStyle private constructor() {
    class Builder {
        fun build(): TemplateViewStyle = TemplateViewStyle()
    }
}
