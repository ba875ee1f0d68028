package com.velvovik.sdk
