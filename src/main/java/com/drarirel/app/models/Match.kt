package com.drarirel.app.models
