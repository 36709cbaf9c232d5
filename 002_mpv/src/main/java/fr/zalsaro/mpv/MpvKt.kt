package fr.zalsaro.mpv
