package com.talvanix.common
