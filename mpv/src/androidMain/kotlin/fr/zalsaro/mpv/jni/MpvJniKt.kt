package fr.zalsaro.mpv.jni
