package com.garvimex.online.ui
