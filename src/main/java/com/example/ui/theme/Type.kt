package com.example.ui.theme

import androidx.compose.material3.Typography

// Material 3 defaults
val Typography = Typography()
