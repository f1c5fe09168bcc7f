package com.talvanix.examreview.features.common
