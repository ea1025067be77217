package vn.zendeto.vcompkeyboard
